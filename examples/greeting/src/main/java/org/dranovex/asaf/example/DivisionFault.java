package org.dranovex.asaf.example;

/**
 * The fault of GreetingService.divide. Its message and dividend are the fault's fields.
 */
public class DivisionFault extends Exception {

  private static final long serialVersionUID = 1L;

  private int dividend;

  public DivisionFault(String message, int dividend) {
    super(message);
    this.dividend = dividend;
  }

  public int getDividend() {
    return dividend;
  }
}
