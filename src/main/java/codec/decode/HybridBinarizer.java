/*
 * Converts a luminance image into a black and white BitMatrix with local thresholds.
 * getBlackMatrix splits the image into 8x8 blocks. calculateBlackPoints gives each block a black
 * point, and calculateThresholds then thresholds every block against the mean of its 5x5
 * neighbourhood of black points. Images under 40 pixels in either dimension use the base binarizer
 * instead. The result is cached per instance, so later calls return the same matrix.
 */
package codec.decode;

import barcode.ImageBinarizer;
import barcode.ImageSource;

public final class HybridBinarizer extends BaseBinarizer
{
  /**
   * Filled on the first getBlackMatrix call and returned unchanged afterwards; a new source needs
   * a new instance from createBinarizer.
   */
  private BitMatrix cachedMatrix;
  
  public HybridBinarizer(ImageSource source) {
    super(source);
  }
  
  @Override
  public ImageBinarizer createBinarizer(ImageSource source) {
    return new HybridBinarizer(source);
  }
  
  @Override
  public BitMatrix getBlackMatrix()
  {
    if (this.cachedMatrix != null) {
      return this.cachedMatrix;
    }
    
    ImageSource source = getSource();
    int width = source.getWidth();
    int height = source.getHeight();
    // Small images fall back to the base binarizer
    if ((width >= 40) && (height >= 40)) {
      byte[] matrix = source.getMatrix();
      // Block counts round up. Width 45 gives 5 full blocks plus 1, so subWidth is 6. The 40-pixel
      // minimum guarantees at least 5 blocks per axis.
      int subWidth = width >> 3;
      if ((width & 0x7) != 0) {
        subWidth++;
      }
      int subHeight = height >> 3;
      if ((height & 0x7) != 0) {
        subHeight++;
      }
      // Every black point must exist before thresholding, because each block reads neighbours on
      // all sides.
      int[][] blackPoints = calculateBlackPoints(matrix, subWidth, subHeight, width, height);
      
      BitMatrix newMatrix = new BitMatrix(width, height);
      calculateThresholds(matrix, subWidth, subHeight, width, height, blackPoints, newMatrix);
      this.cachedMatrix = newMatrix;
    } else
    {
      this.cachedMatrix = super.getBlackMatrix();
    }
    return this.cachedMatrix;
  }
  
  // Thresholds each 8x8 block by the average black point of the surrounding 5x5 blocks
  private static void calculateThresholds(byte[] luminances, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix matrix)
  {
    for (int y = 0; y < subHeight; y++) {
      int yoffset = y << 3;
      // The last partial block is shifted back to stay inside the image. For height 45, block 5
      // starts at 37, not 40, and overlaps the block before it.
      if (yoffset > height - 8) {
        yoffset = height - 8;
      }
      for (int x = 0; x < subWidth; x++) {
        int xoffset = x << 3;
        if (xoffset > width - 8) {
          xoffset = width - 8;
        }
        // Clamping keeps the 5x5 window inside the grid. A corner block uses the window centred
        // two blocks in, and a grid of at least 5 blocks keeps every index valid.
        int left = clamp(x, 2, subWidth - 3);
        int top = clamp(y, 2, subHeight - 3);
        int sum = 0;
        for (int z = -2; z <= 2; z++) {
          int[] blackRow = blackPoints[(top + z)];
          sum += blackRow[(left - 2)] + blackRow[(left - 1)] + blackRow[left] + blackRow[(left + 1)] + blackRow[(left + 2)];
        }
        int average = sum / 25;
        setBlockBlack(luminances, xoffset, yoffset, average, width, matrix);
      }
    }
  }
  
  private static int clamp(int value, int min, int max)
  {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
  
  private static void setBlockBlack(byte[] luminances, int xoffset, int yoffset, int threshold, int stride, BitMatrix matrix)
  {
    int offset = yoffset * stride + xoffset;
    for (int y = 0; y < 8; y++) {
      for (int x = 0; x < 8; x++) {
        int pixel = luminances[(offset + x)] & 0xFF;
        // Pixels at or below the threshold are set as black. Overlapping edge blocks may be
        // evaluated twice.
        if (pixel <= threshold) {
          matrix.set(xoffset + x, yoffset + y);
        }
      }
      offset += stride;
    }
  }
  
  private static int[][] calculateBlackPoints(byte[] luminances, int subWidth, int subHeight, int width, int height)
  {
    int[][] blackPoints = new int[subHeight][subWidth];
    for (int y = 0; y < subHeight; y++) {
      int yoffset = y << 3;
      if (yoffset > height - 8) {
        yoffset = height - 8;
      }
      for (int x = 0; x < subWidth; x++) {
        int xoffset = x << 3;
        if (xoffset > width - 8) {
          xoffset = width - 8;
        }
        int sum = 0;
        int min = 255;
        int max = 0;
        int offset = yoffset * width + xoffset;
        for (int yy = 0; yy < 8; yy++) {
          for (int xx = 0; xx < 8; xx++) {
            int pixel = luminances[(offset + xx)] & 0xFF;
            sum += pixel;
            if (pixel < min) {
              min = pixel;
            }
            if (pixel > max) {
              max = pixel;
            }
          }
          // Enough contrast found: only sum up the remaining rows
          if (max - min > 24) {
            // Once contrast exceeds 24, the remaining rows are only summed, since min and max no
            // longer matter. The outer yy++ then ends the loop.
            for (yy++, offset += width; yy < 8; yy++) {
              for (int xx = 0; xx < 8; xx++) {
                sum += luminances[(offset + xx)] & 0xFF;
              }
              offset += width;
            }
          }
          offset += width;
        }
        
        // Shifting right by 6 divides the sum of 64 pixels, giving the block mean.
        int average = sum >> 6;
        // Low-contrast block: derive the black point from min and the neighbouring blocks
        if (max - min <= 24)
        {
          // A flat block gets min/2, or the neighbour estimate if min is below it. Example: min
          // 100 with neighbour estimate 120 gives 120; with estimate 80 it gives 50.
          average = min / 2;
          if ((y > 0) && (x > 0)) {
            // Blends blocks already computed above, left and above-left, with the left block
            // weighted twice; the sum of weights is 4.
            int averageNeighborBlackPoint = (blackPoints[(y - 1)][x] + 2 * blackPoints[y][(x - 1)] + blackPoints[(y - 1)][(x - 1)]) / 4;
            if (min < averageNeighborBlackPoint) {
              average = averageNeighborBlackPoint;
            }
          }
        }
        blackPoints[y][x] = average;
      }
    }
    return blackPoints;
  }
}
