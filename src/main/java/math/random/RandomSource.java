/*
 * Draws bounded ints from whatever Random instance each subclass supplies.
 */
package math.random;

import java.util.Random;

public abstract class RandomSource extends d3.c_2 {

  @Override
  public int b(int maxValue) {
    Random rand = random();
    return rand.nextInt(maxValue);
  }

  public abstract Random random();
}
