/*
 * Runs as a background thread that checks combined CPU load through Sigar and the free JVM heap
 * every 500 ms. It raises or lowers an extra delay between frames in 10 ms steps, within 0 to 500
 * ms. ScreenCapture adds getInterval() to its own sleep after each frame, so frame capture slows
 * under load. The loop ends when setRunning(false) is called or Sigar fails.
 */
package com.ralrino.media.capture;

import com.ralrino.service.SettingService;

import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Performance counter
 *
 */
public class PerformanceCounter extends Thread {

	public static final double DEFAULT_MAX_CPU = 0.8;
	/**
	 * 50 MiB, used when no setting overrides it.
	 */
	public static final long DEFAULT_MIN_MEMORY = 50*1024*1024;
	/**
	 * Update limits timeout
	 */
	public static final long TIMEOUT = 500;
	/**
	 * Update interval step
	 */
	public static final long PERFORMANCE_STEP = 10;
	/**
	 * Minimal interval between frames
	 */
	public static final long MIN_INTERVAL = 0;
	/**
	 * Maximal interval between frames
	 */
	public static final long MAX_INTERVAL = 500;

	private boolean isRunning = true;
	private long interval = 0;
	private SettingService settingService;

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public long getInterval() {
		return interval;
	}

	/**
	 * Returns whether the value changed, so run logs only on a change and not when already at a
	 * bound.
	 */
	public boolean setInterval(long interval) {
		boolean hasChanged = this.interval != interval;
		this.interval = interval;
		return hasChanged;
	}

	public PerformanceCounter(SettingService settingService) {
		this.settingService = settingService;
	}

	private static final Logger log = Logger.getLogger(PerformanceCounter.class);

	@Override
	public void run() {
		setName("performance-counter-thread");
		while (isRunning()) {
			Sigar sigar = new Sigar();
			CpuPerc perc;
			try {
				perc = sigar.getCpuPerc();
			} catch (SigarException e) {
				log.error(e);
				// A Sigar failure ends the thread and leaves the interval at its last value.
				return;
			}
			double cpu = perc.getCombined();
			// For example, with CPU at 0.9 against a limit of 0.8, the interval goes 0, 10, 20 and
			// so on, reaching 500 after 50 checks, about 25 seconds.
			if (cpu > settingService.getMaxCpu(DEFAULT_MAX_CPU) || getFreeMemory() < settingService.getMinMemory(DEFAULT_MIN_MEMORY))
				if (setInterval(Math.min(getInterval() + PERFORMANCE_STEP, MAX_INTERVAL)))
					log.info(MessageFormat.format("{0} % CPU; {1} free; {2} ms interval", cpu*100, FileUtils.byteCountToDisplaySize(getFreeMemory()), getInterval()));
			// Strict comparisons, so a reading exactly at a limit leaves the interval unchanged;
			// the two conditions cannot both hold in one pass.
			if (cpu < settingService.getMaxCpu(DEFAULT_MAX_CPU) && getFreeMemory() > settingService.getMinMemory(DEFAULT_MIN_MEMORY))
				if (setInterval(Math.max(getInterval() - PERFORMANCE_STEP, MIN_INTERVAL)))
					log.info(MessageFormat.format("{0} % CPU; {1} free; {2} ms interval", cpu*100, FileUtils.byteCountToDisplaySize(getFreeMemory()), getInterval()));
			try {
				Thread.sleep(TIMEOUT);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
	}

	private long getFreeMemory() {
		// Free space in the current heap plus the heap the JVM may still grow into up to its
		// maximum.
		return Runtime.getRuntime().freeMemory() +
				(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory());
	}

}
