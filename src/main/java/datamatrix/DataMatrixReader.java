/*
 * Decodes a Data Matrix symbol from a binary image, returning its text, raw bytes, corner points
 * and any available metadata. With the PURE_BARCODE hint it assumes the image holds only the
 * symbol and samples the grid directly through extractMatrix, which measures the module size with
 * findModuleSize. Without that hint a MatrixDetector locates the symbol first. In both cases the
 * sampled BitMatrix goes to the single MatrixDecoder held by the reader.
 */
package datamatrix;

import barcode.BadFormatException;
import barcode.BinaryImage;
import barcode.CodeFormat;
import barcode.DecodeException;
import barcode.DecodeOutcome;
import barcode.HintKey;
import barcode.MetadataKey;
import barcode.NotFoundException;
import barcode.Reader;
import barcode.ResultPoint;

import codec.decode.BitMatrix;
import codec.decode.DecodedContent;
import codec.decode.DetectorOutput;

import decoder.MatrixDecoder;
import detector.MatrixDetector;

import java.util.List;
import java.util.Map;

public final class DataMatrixReader implements Reader {

  /**
   * Shared empty array reported as the points when the pure-barcode path has no detector output.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final MatrixDecoder decoder = new MatrixDecoder();

  /**
   * Samples one bit per module at its centre. Example: corners at x 10 and 49 with module size 4
   * give (49-10+1)/4 = 10 columns, sampled at x 12, 16, ..., 48.
   */
  private static BitMatrix extractMatrix(BitMatrix image) throws NotFoundException {
    int[] topLeftBottomRight = image.topLeft();
    int[] bottomLeftTopRight = image.bottomRight();
    if (topLeftBottomRight == null || bottomLeftTopRight == null) {
      throw NotFoundException.create();
    }

    int moduleSize = findModuleSize(topLeftBottomRight, image);

    int top = topLeftBottomRight[1];
    int bottom = bottomLeftTopRight[1];
    int left = topLeftBottomRight[0];
    int right = bottomLeftTopRight[0];

    // Integer division drops any partial module, and less than one full module on either axis
    // means no symbol.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw NotFoundException.create();
    }

    int nudge = moduleSize / 2;
    top += nudge;
    left += nudge;

    BitMatrix matrix = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.get(left + x * moduleSize, iOffset)) {
          matrix.set(x, y);
        }
      }
    }
    return matrix;
  }

  /**
   * Module size is the length of the run of set pixels going right from the top-left corner along
   * its row. A run that reaches the right edge, or an unset corner pixel giving 0, means no
   * symbol.
   */
  private static int findModuleSize(int[] topLeftBottomRight, BitMatrix image) throws NotFoundException {
    int width = image.width();
    int x = topLeftBottomRight[0];
    int y = topLeftBottomRight[1];
    while (x < width && image.get(x, y)) {
      x++;
    }
    if (x == width) {
      throw NotFoundException.create();
    }

    int moduleSize = x - topLeftBottomRight[0];
    if (moduleSize == 0) {
      throw NotFoundException.create();
    }
    return moduleSize;
  }

  @Override
  public DecodeOutcome decode(BinaryImage image, Map hints) throws DecodeException, BadFormatException, NotFoundException {

    DecodedContent decoderResult;
    ResultPoint[] points;
    // Hints may be null, and only the presence of PURE_BARCODE matters, not its value.
    if (hints != null && hints.containsKey(HintKey.PURE_BARCODE)) {
      BitMatrix bits = extractMatrix(image.matrix());
      decoderResult = decoder.decode(bits);
      points = NO_POINTS;
    } else {
      MatrixDetector detector = new MatrixDetector(image.matrix());
      DetectorOutput detectorResult = detector.detect();
      decoderResult = decoder.decode(detectorResult.bits());
      points = detectorResult.points();
    }
    
    DecodeOutcome result = new DecodeOutcome(decoderResult.text(),
            decoderResult.rawBytes(),
            points,
            CodeFormat.DATA_MATRIX);
    // Metadata entries are added only when the decoder supplied a non-null value.
    List byteSegments = decoderResult.byteSegments();
    if (byteSegments != null) {
      result.putMetadata(MetadataKey.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.ecLevel();
    if (ecLevel != null) {
      result.putMetadata(MetadataKey.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public void reset() {
  }

}
