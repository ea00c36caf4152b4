/*
 * Passes bits and control points to the g_2 constructor and adds a compact flag, layer count and
 * codeword count, fixed at construction and read through getters.
 */
package app.decoder;

import b0.o_2;

import codec.decode.b_2;
import codec.decode.g_2;

public final class AztecResult extends g_2 {
   private final boolean compact;
   private final int layers;
   private final int codewords;

   public AztecResult(b_2 bits, o_2[] controlPoints, boolean compact, int layers, int codewords) {
      super(bits, controlPoints);
      this.compact = compact;
      this.layers = layers;
      this.codewords = codewords;
   }

   public int getLayers() {
      return this.layers;
   }

   public int getCodewords() {
      return this.codewords;
   }

   public boolean isCompact() {
      return this.compact;
   }
}
