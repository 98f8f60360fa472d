/*
 * A sloped box built with the second constructor flag set to true.
 */
package app.chart.shape;

public class LinePlot extends SlopedBox {
   public LinePlot(int id) {
      super(id, true);
   }
}
