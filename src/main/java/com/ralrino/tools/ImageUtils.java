/*
 * Converts between Xuggler video pictures and BufferedImages and draws overlays onto frames. The
 * convert overloads wrap BgrConverter in both directions. makeTransparent clears the alpha of
 * pixels that fall inside a colour range. attachTitles renders HTML to an image and centres it on
 * a background, and addSubs draws message lines as caption boxes stacked upward from the bottom
 * edge.
 */
package com.ralrino.tools;

import com.ralrino.SystemOS;
import com.ralrino.entities.Message;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.BgrConverter;
import com.xuggle.xuggler.video.IConverter;

import gui.ava.html.image.generator.HtmlImageGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.List;

public class ImageUtils {

    public static final Color TRANSPARENT_COLOR = new Color(0, 0, 1);
    public static final Font SUBTITLES_FONT = new Font("Tahoma", Font.BOLD, 16);

    public static BufferedImage convert(IVideoPicture picture, int width, int height) {
        // The converter scales from the picture's own size to the requested width and height.
        IConverter converter = new BgrConverter(picture.getPixelType(), picture.getWidth(), picture.getHeight(), width, height);
        return converter.toImage(picture);
    }

    public static BufferedImage convert(IVideoPicture picture) {
        return convert(picture, picture.getWidth(), picture.getHeight());
    }

    public static IVideoPicture convert(IPixelFormat.Type format, BufferedImage image, long timestamp) {
        // Source and target sizes are equal, so no scaling happens; timestamp is attached to the
        // resulting picture.
        IConverter converter = new BgrConverter(format, image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight());
        return converter.toPicture(image, timestamp);
    }

    /**
     * Pixels whose red, green and blue each lie inclusively between the channel values of from and
     * to get alpha 0, and other pixels are unchanged. Example: from (10,10,10) and to (20,20,20)
     * clears (15,12,20) but keeps (15,25,20).
     */
    public static BufferedImage makeTransparent(BufferedImage image, final Color from, final Color to) {
        final int r1 = from.getRed();
        final int g1 = from.getGreen();
        final int b1 = from.getBlue();
        final int r2 = to.getRed();
        final int g2 = to.getGreen();
        final int b2 = to.getBlue();
        ImageFilter filter = new RGBImageFilter() {
            @Override
            public final int filterRGB(int x, int y, int rgb) {
                int r = (rgb & 0xFF0000) >> 16;
                int g = (rgb & 0xFF00) >> 8;
                int b = rgb & 0xFF;
                if (r >= r1 && r <= r2 && g >= g1 && g <= g2 && b >= b1 && b <= b2) {
                    // Masking with 0xFFFFFF zeroes the alpha byte and keeps the colour bits.
                    return rgb & 0xFFFFFF;
                }
                return rgb;
            }
        };

        ImageProducer ip = new FilteredImageSource(image.getSource(), filter);
        // The result takes the input's image type, so cleared alpha is kept only when that type
        // has an alpha channel.
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());
        Graphics2D graphics = result.createGraphics();
        graphics.drawImage(Toolkit.getDefaultToolkit().createImage(ip), 0, 0, null);
        graphics.dispose();
        return result;
    }

    public static BufferedImage makeTransparent(BufferedImage image, final Color color) {
        return makeTransparent(image, color, color);
    }

    public static BufferedImage attachTitles(BufferedImage background, String titles, int width, int height) {
        // On Windows, 3 pixels are cropped from every edge of the rendered HTML; elsewhere nothing
        // is cropped.
        int border = SystemOS.isWindows() ? 3 : 0;
        // With a null background, a new black BGR image of width x height is used; otherwise the
        // titles are drawn onto the given image in place.
        BufferedImage image = background == null ? new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR) : background;
        Graphics2D graphics = image.createGraphics();
        HtmlImageGenerator imageGenerator = new HtmlImageGenerator();
        imageGenerator.loadHtml(titles);
        imageGenerator.setSize(new Dimension(width, height));
        BufferedImage rendered = imageGenerator.getBufferedImage();
        // Example: a 400x100 render on Windows becomes a 394x94 subimage starting at (3,3).
        rendered = rendered.getSubimage(border, border, rendered.getWidth() - border * 2, rendered.getHeight() - border * 2);
        // Centring uses integer halves, e.g. on a 640-wide image a 394-wide render starts at 320 -
        // 197 = 123.
        graphics.drawImage(rendered, image.getWidth() / 2 - rendered.getWidth() / 2, image.getHeight() / 2 - rendered.getHeight() / 2, rendered.getWidth(),
                rendered.getHeight(), null
        );
        graphics.dispose();
        return image;
    }

    /**
     * Draws onto the given image in place. y starts 20 pixels plus one line height above the
     * bottom and moves up one line height per drawn line, so each later message appears above the
     * earlier ones. Within a message, lines are drawn last to first, which leaves the first line
     * on top.
     */
    public static BufferedImage addSubs(BufferedImage image, List<Message> messages) {
        Graphics2D g2d = image.createGraphics();
        int border = 3;
        g2d.setFont(SUBTITLES_FONT);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics metrics = g2d.getFontMetrics();
        int y = image.getHeight() - metrics.getHeight() - 20;
        for (Message message : messages) {
            String content = message.getContent();
            // The prefix is built before the null-content check, and a null sender produces "null:
            // ".
            String sender = message.getSender() + ": ";
            if (content == null) {
                continue;
            }
            String[] lines = content.split("\n");
            int stringWidth = 0;
            int senderWidth = metrics.stringWidth(sender);
            for (String line : lines) {
                // All lines of one message share the width of the widest sender-plus-line, so they
                // form one centred box.
                stringWidth = Math.max(stringWidth, metrics.stringWidth(sender + line));
            }
            int x = image.getWidth() / 2 - stringWidth / 2;
            for (int i = lines.length - 1; i >= 0; i--) {
                g2d.setPaint(Color.black);
                // The box spans from one line height above the baseline to border+2 below it, so
                // descenders stay on the black background.
                g2d.fillRect(x - border, y - metrics.getHeight(), stringWidth + border * 2, metrics.getHeight() + border + 2);
                g2d.setPaint(Color.white);
                g2d.drawString(lines[i], x + senderWidth, y);
                // The grey sender label is drawn only beside the first line; the other lines are
                // indented by its width.
                if (i == 0) {
                    g2d.setPaint(Color.gray);
                    g2d.drawString(sender, x, y);
                }
                y -= metrics.getHeight();
            }
        }
        g2d.dispose();
        return image;
    }
}
