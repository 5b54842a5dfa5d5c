import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 extends Canvas {
    public static String copyright = "(C)2006 NORTHWIND";
    public static final byte[] sourceKeys = new byte[] { 1, 6, 2, 5, 20, 22, 21 };
    public static final byte[] targetKeys = new byte[] { -1, -2, -3, -4, -5, -6, -7 };

    public static byte layout = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int topMargin = 0;
    public static int transparentColor = -1;
    public static int offsetX = 0;
    public static int frame = 0;
    public static boolean running = false;
    public static final Font smallFont = Font.getFont(0, 1, 8);
    public static final Font largeFont = Font.getFont(0, 1, 16);
    public static Random random = new Random();

    public static SoundPlayer sound;

    public GameCanvas2() {
        ((Canvas) this).setFullScreenMode(true);
        screenWidth = ((Displayable) this).getWidth();
        screenHeight = ((Displayable) this).getHeight();
        if (screenHeight < 208) {
            screenHeight = 208;
        }

        layout = 0;
        if (((Displayable) this).getHeight() == 204) {
            layout = 2;
        }

        if (((Displayable) this).getHeight() == 220) {
            layout = 1;
        }

        switch (layout) {
            case 2:
                screenHeight = 208;
                topMargin = 4;
                transparentColor = -460552;
                offsetX = -50;
        }
    }

    public int mapKey(int key) {
        if (layout == 2) {
            key = Math.abs(key);

            for (int i = 0; i < sourceKeys.length; ++i) {
                if (key == sourceKeys[i]) {
                    return targetKeys[i];
                }
            }
        }

        return key;
    }

    public Image[] splitFrames(Image sourceImage, int frameWidth, int frameHeight) {
        if (sourceImage == null) {
            return null;
        }
        int offset = 0;
        int width = sourceImage.getWidth();
        int numFrames = width / frameWidth * (sourceImage.getHeight() / frameHeight);
        Image[] frames = new Image[numFrames];
        int truncated = frameWidth * frameHeight;
        int[] pixels = new int[truncated];
        Image tempImage = Image.createImage(frameWidth, frameHeight);
        Graphics g = tempImage.getGraphics();
        g.setColor(0xFFFFFF);
        int bulkSize = truncated / 10;
        int index = 0;
        while (index < numFrames) {
            int x = offset % width;
            int y = (offset / width) * frameHeight;
            g.fillRect(0, 0, frameWidth, frameHeight);
            g.drawImage(sourceImage, x, y, 20);
            tempImage.getRGB(pixels, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            // Clear the transparent color, ten pixels per pass
            int j = bulkSize * 10 - 1;
            while (j >= 0) {
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
            }
            j = truncated - 1;
            while (j >= bulkSize * 10) {
                if (pixels[j] == transparentColor) {
                    pixels[j] = 0;
                }
                --j;
            }
            frames[index] = Image.createRGBImage(pixels, frameWidth, frameHeight, true);
            ++index;
            offset -= frameWidth;
        }
        return frames;
    }

    public void paint(Graphics g) {
    }
}
