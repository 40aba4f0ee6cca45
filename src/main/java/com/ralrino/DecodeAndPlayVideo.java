/*
 * Works on a fixed local MP4 file with the Xuggler container and media tool APIs in three ways.
 * One copies every packet into a new container without decoding. One re-muxes through a reader and
 * writer pair. One scans the packets of stream 0 and records timestamps for key packets. main runs
 * only the key-packet scan. Each routine opens its own containers, and they share no state.
 */
package com.ralrino;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

public class DecodeAndPlayVideo {


    public static void main(String[] args) throws Exception {
        findKeyFrame();
    }

    private static void test1() throws Exception {
        String filename = "D:\\java\\test1.mp4";

        // Let's make a IContainer which will be used to
        // read packets from a media file.

        IContainer container = IContainer.make();
        // The output container is opened for writing before the input is opened, and with no
        // explicit format object.
        IContainer outContainer=IContainer.make();
        outContainer.open("D:\\java\\test1_out.mp4", IContainer.Type.WRITE,null);

        // Open up the container
        if (container.open(filename, IContainer.Type.READ, null) < 0)
            throw new Exception("Cannot open file " + filename);

        // query how many streams the call to open found
        int numStreams = container.getNumStreams();


        // and copy each stream's coder into the output container
        for(int i = 0; i < numStreams; i++)
        {
            // Find the stream object
            IStream stream = container.getStream(i);
            // Get the pre-configured decoder that can decode this stream;
            IStreamCoder coder = stream.getStreamCoder();

            // The input coder is opened before its codec is used. addNewStream appends to an
            // output container that starts empty, so the new stream gets index i, which the
            // getStream(i) call below relies on.
            if (coder.open(null, null) < 0)
                throw new Exception("Cannot open coder");
            outContainer.addNewStream(coder.getCodec());
            // Builds an encoding coder whose settings are copied from the opened input decoder.
            IStreamCoder outcoder= IStreamCoder.make(IStreamCoder.Direction.ENCODING,coder);

            if (outContainer.getStream(i).setStreamCoder(outcoder) < 0)
                throw new Exception("Cannot set stream coder");

            if (outcoder.open(null, null) < 0)
                throw new Exception("could not open copied coder");
        }

        int code;
        // The header must be written after every output stream has its coder and before any packet
        // is written.
        code = outContainer.writeHeader();
        if (code < 0)
            throw new Exception("could not write headers: "+ code);
        int packetNumber=0;

        while(true) {
            packetNumber++;
            // A fresh packet is made each pass; readNextPacket returns a negative code at end of
            // file or on error, which ends the copy.
            IPacket pkt = IPacket.make();
            if (container.readNextPacket(pkt) < 0)
            {
                break;
            }

            // Packets go out exactly as read, without decoding; false turns off forced
            // interleaving.
            outContainer.writePacket(pkt,false);
        }
        // The trailer follows the last packet; the output coders are closed next and the container
        // last.
        if (outContainer.writeTrailer() < 0)
            throw new Exception("could not write trailers");

        int streams = outContainer.getNumStreams();
        for(int i = 0; i < streams; i++)
        {
            IStreamCoder coder = outContainer.getStream(i).getStreamCoder();
            if (coder.close() < 0)
                throw new Exception("could not close stream coders");
        }

        if (outContainer.close() < 0)
            throw new Exception("could not close outputs");
    }


    private static void useWriter() throws Exception {
        String in="D:\\java\\test1.mp4";
        String out="D:\\java\\test1_out2.mp4";
        IContainer container = IContainer.make();
        if (container.open(in, IContainer.Type.READ, null) < 0)
            throw new Exception("Cannot open file " + in);
        // The reader wraps the input container that is already open, and the writer built from it
        // takes the reader as its source of stream layout.
        IMediaReader reader = ToolFactory.makeReader(container);
        IMediaWriter writer = ToolFactory.makeWriter(out, reader);
        writer.open();
        writer.setForceInterleave(true);

        IContainerFormat format = IContainerFormat.make();

        // Selects the MP4 muxer for the output name; the writer's container is then reopened with
        // this explicit format.
        format.setOutputFormat("mp4", out, null);

        IContainer outContainer = writer.getContainer();


        outContainer.open(out, IContainer.Type.WRITE, format);

        // Adds video at index 0 with a frame rate of 25/1 and input stream 0's width and height,
        // and audio at index 1 with input stream 1's channels and sample rate. The input must
        // therefore have video at stream 0 and audio at stream 1.
        writer.addVideoStream(0,0,container.getStream(0).getStreamCoder().getCodec(), IRational.make(25,1), container.getStream(0).getStreamCoder().getWidth(),container.getStream(0).getStreamCoder().getHeight());
        writer.addAudioStream(1,0,container.getStream(1).getStreamCoder().getCodec(), container.getStream(1).getStreamCoder().getChannels(),container.getStream(1).getStreamCoder().getSampleRate());
        // Encodes one blank image of the input frame size in 3-byte BGR layout at timestamp 0.
        writer.encodeVideo(0, new BufferedImage(container.getStream(0).getStreamCoder().getWidth(),container.getStream(0).getStreamCoder().getHeight(),BufferedImage.TYPE_3BYTE_BGR), 0l, TimeUnit.MICROSECONDS);

        // Registering the writer as a listener passes every packet the reader decodes on to the
        // writer.
        reader.addListener(writer);
        // read packets until the reader reports an error or end of file
        while(true) {

        if (reader.readPacket()!=null) {
            break;
        }
        }
    }

    public static void findKeyFrame() throws Exception
    {
        String in="D:\\java\\test1.mp4";
        IContainer container = IContainer.make();
        if (container.open(in, IContainer.Type.READ, null) < 0)
            throw new Exception("Cannot open file " + in);
        // A single packet object is reused for every read.
        IPacket pkt = IPacket.make();

        int numberOfKeyFrames = 0;
        int numberOfNotKeyFrames = 0;
        // Fixed capacity of 18861 entries, one slot per key packet on stream 0, filled in order by
        // frameNum.
        double[] times = new double[18861];
        int frameNum = 0;
        while (container.readNextPacket(pkt) >= 0)
        {
            // record the stream id where the packet came from
            int stream = pkt.getStreamIndex();
            // record pts
            long ts = pkt.getPts();
                // Only packets from stream index 0 are counted; packets from any other stream are
                // skipped.
                if (stream == 0)
                {
                    if (pkt.isKeyPacket())
                    {
                        // Floating-point division of the presentation timestamp; a pts of 500
                        // stores 20.0.
                        times[frameNum] = ts / 25.0;
                        numberOfKeyFrames++;
                        frameNum++;

                    }
                    else
                        numberOfNotKeyFrames++;
                }
            }
        String t="1";
        }


}
