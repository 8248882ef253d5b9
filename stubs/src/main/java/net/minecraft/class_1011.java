package net.minecraft;

import com.mojang.blaze3d.platform.TextureUtil;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Stand-in de la imagen nativa del juego. Sin GPU: subirla imprime una línea con el
 * identificador de la textura preparada, el tamaño y el primer pixel. No es el juego real.
 */
public class class_1011 implements AutoCloseable {

    private BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("no es una imagen PNG");
        }
        return new class_1011(image);
    }

    public int method_4307() {
        return image.getWidth();
    }

    public int method_4323() {
        return image.getHeight();
    }

    public void method_4301(int level, int x, int y, boolean close) {
        System.out.println("[game] upload " + class_1044.nameOf(TextureUtil.boundTexture()) + " "
                + image.getWidth() + "x" + image.getHeight()
                + " pixel0=" + String.format(Locale.ROOT, "%08x", image.getRGB(0, 0)));
        if (close) {
            close();
        }
    }

    @Override
    public void close() {
        image = null;
    }
}
