/*
 * Finds four corner points of a block of set (black) pixels in a binary image. It grows a
 * rectangle outward from a starting box until every side lies on white pixels, then probes inward
 * from each corner of that rectangle. The constructor fixes the starting box and rejects one that
 * crosses the image edge. detect() pushes the right, bottom, left and top sides in turn, testing
 * one column or row at a time with containsBlackInRange. It then locates each corner with
 * findBlackOnSegment along diagonal cuts and lets offsetCorners move each point by one pixel.
 * Every failure is reported as NotFoundException.
 */
package detector;

import codec.decode.BitMatrix;
import core.NotFoundException;
import core.ResultPoint;

public final class WhiteRectangleDetector {
    private final BitMatrix image;
    private final int height;
    private final int width;
    /**
     * Inclusive pixel bounds of the starting box; detect() copies them into locals, so each call
     * starts again from this same box.
     */
    private final int leftInit;
    private final int rightInit;
    private final int downInit;
    private final int upInit;

    /**
     * Uses a 10-pixel starting box centred on the image; for a 100 by 80 image that gives left 45,
     * right 55, up 35, down 45.
     */
    public WhiteRectangleDetector(BitMatrix image) throws NotFoundException {
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public WhiteRectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        // Integer halving makes initSize 7 behave like 6: both give halfsize 3, a box from x-3 to
        // x+3 spanning 7 pixels.
        int halfsize = initSize / 2;
        this.leftInit = x - halfsize;
        this.rightInit = x + halfsize;
        this.upInit = y - halfsize;
        this.downInit = y + halfsize;
        // The whole starting box must lie inside the image; right and down are pixel indices, so
        // they must stay below width and height. Otherwise construction fails with
        // NotFoundException.
        if(this.upInit >= 0 && this.leftInit >= 0 && this.downInit < this.height && this.rightInit < this.width) {

        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Reorders the points as fourth, second, third, first argument and moves each one pixel. The
     * direction of each move depends on whether the first argument's x is left of the image's
     * horizontal middle. With width 100 and a first argument at x 30, the first branch runs, and a
     * fourth argument at (cx, cy) becomes (cx - 1, cy + 1).
     */
    private ResultPoint[] offsetCorners(ResultPoint tL, ResultPoint bL, ResultPoint bR, ResultPoint tR) {
        float ctX = tL.getX();
        float ctY = tL.getY();
        float cbX = bL.getX();
        float cbY = bL.getY();
        float cdX = bR.getX();
        float cdY = bR.getY();
        float ccX = tR.getX();
        float ccY = tR.getY();
        return ctX < (float)this.width / 2.0F?new ResultPoint[]{new ResultPoint(ccX - 1.0F, ccY + 1.0F), new ResultPoint(cbX + 1.0F, cbY + 1.0F), new ResultPoint(cdX - 1.0F, cdY - 1.0F), new ResultPoint(ctX + 1.0F, ctY - 1.0F)}:new ResultPoint[]{new ResultPoint(ccX + 1.0F, ccY + 1.0F), new ResultPoint(cbX + 1.0F, cbY - 1.0F), new ResultPoint(cdX - 1.0F, cdY + 1.0F), new ResultPoint(ctX - 1.0F, ctY - 1.0F)};
    }

    /**
     * Returns true at the first set pixel between from and to inclusive. With onReverseAxis it
     * walks x along row fixedAxis; otherwise it walks y down column fixedAxis. An empty range
     * (from > to) returns false.
     */
    private boolean containsBlackInRange(int from, int to, int fixedAxis, boolean onReverseAxis) {
        if(onReverseAxis) {
            for(int x = from; x <= to; ++x) {
                if(this.image.get(x, fixedAxis)) {
                    return true;
                }
            }
        } else {
            for(int y = from; y <= to; ++y) {
                if(this.image.get(fixedAxis, y)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tests dist evenly spaced points from the start towards the end, where dist is the rounded
     * Euclidean length, and returns the first set pixel or null. The end point is never tested
     * because i stops at dist - 1. From (10,20) to (13,16) the length is 5, so the steps are 0.6
     * and -0.8 and five points are tested.
     */
    private ResultPoint findBlackOnSegment(float startX, float startY, float endX, float endY) {
        int dist = MathUtils.round(MathUtils.distance(startX, startY, endX, endY));
        float xStep = (endX - startX) / (float)dist;
        float yStep = (endY - startY) / (float)dist;

        // When dist rounds to 0 the steps are not finite, but the loop body never runs, so null is
        // returned.
        for(int i = 0; i < dist; ++i) {
            int x = MathUtils.round((float)i * xStep + startX);
            int y = MathUtils.round((float)i * yStep + startY);
            if(this.image.get(x, y)) {
                return new ResultPoint((float)x, (float)y);
            }
        }

        return null;
    }

    /**
     * Throws NotFoundException when a side reaches the image edge, when no side ever met black, or
     * when any corner probe finds nothing.
     */
    public ResultPoint[] detect() throws NotFoundException {
        int left = this.leftInit;
        int right = this.rightInit;
        int up = this.upInit;
        int down = this.downInit;
        boolean sizeExceeded = false;
        // Starts true only so the outer loop runs once. Each pass resets it and sets it whenever a
        // side moved past black, so the loop ends after a pass in which all four sides were
        // already white.
        boolean aBlackPointFoundOnBorder = true;
        boolean atLeastOneBlackPointFoundOnBorder = false;
        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;

        while(aBlackPointFoundOnBorder) {
            aBlackPointFoundOnBorder = false;
            boolean rightBorderNotWhite = true;

            // The right side moves while its column between up and down holds black, and, until
            // black has been seen on this side, across white columns too. It stops at the first
            // white column after black, one past the last black column.
            while((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < this.width) {
                rightBorderNotWhite = this.containsBlackInRange(up, down, right, false);
                if(rightBorderNotWhite) {
                    ++right;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnRight = true;
                } else if(!atLeastOneBlackPointFoundOnRight) {
                    ++right;
                }
            }

            // A side reaching the image edge has no white border there, so the search fails.
            if(right >= this.width) {
                sizeExceeded = true;
                break;
            }

            boolean bottomBorderNotWhite = true;

            while((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && down < this.height) {
                bottomBorderNotWhite = this.containsBlackInRange(left, right, down, true);
                if(bottomBorderNotWhite) {
                    ++down;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnBottom = true;
                } else if(!atLeastOneBlackPointFoundOnBottom) {
                    ++down;
                }
            }

            if(down >= this.height) {
                sizeExceeded = true;
                break;
            }

            boolean leftBorderNotWhite = true;

            // Left and top move towards 0, so their edge test is < 0.
            while((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
                leftBorderNotWhite = this.containsBlackInRange(up, down, left, false);
                if(leftBorderNotWhite) {
                    --left;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnLeft = true;
                } else if(!atLeastOneBlackPointFoundOnLeft) {
                    --left;
                }
            }

            if(left < 0) {
                sizeExceeded = true;
                break;
            }

            boolean topBorderNotWhite = true;

            while((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && up >= 0) {
                topBorderNotWhite = this.containsBlackInRange(left, right, up, true);
                if(topBorderNotWhite) {
                    --up;
                    aBlackPointFoundOnBorder = true;
                    atLeastOneBlackPointFoundOnTop = true;
                } else if(!atLeastOneBlackPointFoundOnTop) {
                    --up;
                }
            }

            if(up < 0) {
                sizeExceeded = true;
                break;
            }

            // The corner search runs only if some pass moved a side past black; otherwise the
            // final check throws.
            if(aBlackPointFoundOnBorder) {
                atLeastOneBlackPointFoundOnBorder = true;
            }
        }

        if(!sizeExceeded && atLeastOneBlackPointFoundOnBorder) {
            int maxSize = right - left;
            ResultPoint z = null;

            int tmpBR;
            // Bottom-left corner: the diagonal from (left, down - i) to (left + i, down) cuts off
            // a growing triangle, so the first black hit is the one nearest that corner; i is
            // bounded by the horizontal span.
            for(tmpBR = 1; tmpBR < maxSize; ++tmpBR) {
                z = this.findBlackOnSegment((float)left, (float)(down - tmpBR), (float)(left + tmpBR), (float)down);
                if(z != null) {
                    break;
                }
            }

            if(z == null) {
                throw NotFoundException.getNotFoundInstance();
            } else {
                ResultPoint z2 = null;

                int tmpBL;
                for(tmpBL = 1; tmpBL < maxSize; ++tmpBL) {
                    // Top-left corner, diagonals from (left, up + i) to (left + i, up).
                    z2 = this.findBlackOnSegment((float)left, (float)(up + tmpBL), (float)(left + tmpBL), (float)up);
                    if(z2 != null) {
                        break;
                    }
                }

                if(z2 == null) {
                    throw NotFoundException.getNotFoundInstance();
                } else {
                    ResultPoint z3 = null;

                    int tmpTR;
                    for(tmpTR = 1; tmpTR < maxSize; ++tmpTR) {
                        // Top-right corner, diagonals from (right, up + i) to (right - i, up).
                        z3 = this.findBlackOnSegment((float)right, (float)(up + tmpTR), (float)(right - tmpTR), (float)up);
                        if(z3 != null) {
                            break;
                        }
                    }

                    if(z3 == null) {
                        throw NotFoundException.getNotFoundInstance();
                    } else {
                        ResultPoint z4 = null;

                        // Bottom-right corner, reusing tmpTR, diagonals from (right, down - i) to
                        // (right - i, down).
                        for(tmpTR = 1; tmpTR < maxSize; ++tmpTR) {
                            z4 = this.findBlackOnSegment((float)right, (float)(down - tmpTR), (float)(right - tmpTR), (float)down);
                            if(z4 != null) {
                                break;
                            }
                        }

                        if(z4 == null) {
                            throw NotFoundException.getNotFoundInstance();
                        } else {
                            // The result array holds the top-left, bottom-left, top-right and
                            // bottom-right hits in that order; the bottom-right hit's x picks the
                            // shift branch.
                            return this.offsetCorners(z4, z, z3, z2);
                        }
                    }
                }
            }
        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}
