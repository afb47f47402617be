/*
 * Scales images by nearest-neighbour sampling with 8.8 fixed-point steps, and mixes two packed
 * ARGB colours channel by channel with a weight out of 256.
 */
import javax.microedition.lcdui.Image;

public final class ImageUtil {

public static Image scale(Image image, int width, int height) {
	// A zero target size returns early, which also keeps the divisions below from dividing by
	// zero.
	if (image == null || width == 0 || height == 0
			|| (image.getWidth() == width && image.getHeight() == height)) {
		
		return image;
	}

	final int imageWidth = image.getWidth();
	final int imageHeight = image.getHeight();
    // Source pixels per output pixel, times 256: scaling 100 wide to 50 gives (100<<8)/50 = 512,
    // so output x=3 reads source column (3*512)>>8 = 6.
    final int xStep = (imageWidth << 8) / width;
    final int yStep = (imageHeight << 8) / height;

    int[] inpixels = new int[imageWidth * imageHeight];
    int[] outpixels = new int[width * height];
    image.getRGB(inpixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
    
    for (int y = 0, t = 0; y < height; ++y, t += width) {
    	final int index = (((y * yStep) >> 8) * imageWidth);
    	for (int x = 0; x < width; ++x) {
    		outpixels[t + x] = inpixels[index + ((x * xStep) >> 8)];
    	}
    }

	return Image.createRGBImage(outpixels, width, height, true);
}

public static final int blend(int color1, int color2, int amt) {
	if (color1 == color2) return color1;

	int ret = 0;

	// amt is color2's share of 256: amt 0 gives c*256>>8 = color1, and 256 gives color2; the alpha
	// channel uses >>> to avoid sign extension.
	int y = (256 - amt);
	int r = ((color1 >>> 24) * y >> 8) + ((color2 >>> 24) * amt >> 8);
	ret |= (r << 24);

	r = ((((color1 >> 16) & 0xff) * y >> 8) + (((color2 >> 16) & 0xff) * amt >> 8));
	ret |= (r << 16);

	r = ((((color1 >> 8) & 0xff) * y >> 8) + (((color2 >> 8) & 0xff) * amt >> 8));
	ret |= (r << 8);

	r = (((color1 & 0xff) * y >> 8) + ((color2 & 0xff) * amt >> 8));
	ret |= r;

	return ret;
}

}
