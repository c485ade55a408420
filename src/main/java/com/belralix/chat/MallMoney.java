/*
 * Formats decimal money strings for display and converts between spx amounts and a CNY figure, all
 * with BigDecimal so no binary rounding creeps in. Every method catches parse and arithmetic
 * errors and returns a placeholder instead: "—" from the display methods and "" from the
 * conversions.
 */
package com.belralix.chat;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class MallMoney {

    /**
     * spxFromCny converts only when the caller's rate equals this value numerically, so "6.70"
     * matches as well.
     */
    private static final BigDecimal USD_CNY = new BigDecimal("6.7");

    static String show(String value) {
        try {
            // Null or empty input counts as zero, so show(null) gives "0.00". "1.005" rounds half
            // up to "1.01", and unparsable text gives "—".
            BigDecimal amount = new BigDecimal(value == null || value.isEmpty() ? "0" : value);
            return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception ignored) { return "—"; }
    }

    static String price(String value) {
        try {
            BigDecimal amount = new BigDecimal(value == null || value.isEmpty() ? "0" : value);
            // A positive amount below one cent would round to "0.00" or "0.01", so "0.004" shows
            // as "<0.01". Zero still shows as "0.00".
            if (amount.signum() > 0 && amount.compareTo(new BigDecimal("0.01")) < 0) return "<0.01";
            return show(value);
        } catch (Exception ignored) { return "—"; }
    }

    static String total(String unitPrice, int quantity) {
        try {
            // A null price throws here and yields "—". "1.25" times 3 gives "3.75".
            BigDecimal amount = new BigDecimal(unitPrice).multiply(BigDecimal.valueOf(quantity));
            return show(amount.toPlainString());
        } catch (Exception ignored) { return "—"; }
    }

    static String referenceCny(String spx, String spxUsd, String usdCny) {
        try {
            BigDecimal spxAmount = new BigDecimal(spx);
            BigDecimal usdPrice = new BigDecimal(spxUsd);
            BigDecimal cnyPrice = new BigDecimal(usdCny);
            // For example, 2 spx at 0.5 with rate 6.7 gives "6.70". Zero spx passes this check and
            // gives "0.00".
            if (spxAmount.signum() < 0 || usdPrice.signum() <= 0 || cnyPrice.signum() <= 0) return "";
            return spxAmount.multiply(usdPrice).multiply(cnyPrice)
                    .setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception ignored) { return ""; }
    }

    static String spxFromCny(String cny, String spxUsd, String usdCny) {
        try {
            BigDecimal cnyAmount = new BigDecimal(cny);
            BigDecimal cnyPrice = new BigDecimal(usdCny);
            BigDecimal usdPrice = new BigDecimal(spxUsd);
            if (cnyAmount.signum() > 0 && cnyPrice.compareTo(USD_CNY) == 0
                    && usdPrice.signum() > 0) {
                BigDecimal spx = cnyAmount
                        .divide(USD_CNY.multiply(usdPrice), 8, RoundingMode.DOWN);
                if (spx.signum() > 0 && spx.compareTo(
                        new BigDecimal("9999999999999999.99999999")) <= 0)
                    return spx.toPlainString();
            }
        } catch (Exception ignored) { }
        return "";
    }
}
