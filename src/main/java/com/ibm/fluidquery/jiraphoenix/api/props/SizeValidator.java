/*
 * Whole numbers pass, negatives included.
 */
package com.ibm.fluidquery.jiraphoenix.api.props;

/**
 * A size: an integer, or a positive decimal followed by "x" (a multiple of the size found).
 */
public class SizeValidator implements PropertyValidator {

  @Override
  public boolean isValid(final String value) {
    if (value.matches("-?\\d+")) {
      return true;
    }
    // 1.5x and .5x pass; 0x fits the pattern but parses to 0 and is refused.
    return value.matches("(\\d+\\.?\\d*|\\.\\d+)[xX]") && Double.parseDouble(value.substring(0, value.length() - 1)) > 0;
  }
}
