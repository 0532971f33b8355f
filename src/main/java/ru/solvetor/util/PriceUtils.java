/*
 * Turns a float price and a currency code into display text. The number gets apostrophe thousands
 * grouping and a dot decimal point, with exactly two decimals when it has a fraction part and none
 * for whole values; the code then picks a symbol placed before or after the number, several taken
 * from string resources. Any code not matched falls back to a "$" prefix.
 */
package ru.solvetor.util;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import ru.solvetor.R;

public class PriceUtils {
    public static String format(float p_price, String p_currency, Context context) {
        Number price = p_price;
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setGroupingSize(3);

        // Only the two separators are overridden, so grouping and decimal marks stay the same
        // whatever the device locale.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator('\'');
        decimalFormat.setDecimalFormatSymbols(dfs);

        // Show two decimals only for prices that are not whole numbers
        if (price.intValue() != price.doubleValue()) {
            // For 1234.5, intValue 1234 differs from 1234.5, giving "1'234.50"; for 1500 the check
            // fails and the default pattern prints "1'500".
            decimalFormat.setMinimumFractionDigits(2);
            decimalFormat.setMaximumFractionDigits(2);
        }

        String formattedPrice = decimalFormat.format(price);

        // p_currency must not be null since equals is called on it, and matching is
        // case-sensitive, so "rub" falls to the "$" default. Suffix symbols are separated by a
        // space, while EUR, CNY, GBP, MYR, BRL and the default attach the symbol directly in
        // front, e.g. 1500 in GBP gives "£1'500".
        if (p_currency.equals("RUB"))
            return String.format("%s %s", formattedPrice, context.getResources().getString(R.string.currency_rub));
        else if (p_currency.equals("EUR"))
            return String.format("€%s", formattedPrice);
        else if (p_currency.equals("UAH"))
            return String.format("%s %s", formattedPrice, context.getResources().getString(R.string.currency_uah));
        else if (p_currency.equals("CNY"))
            return String.format("¥%s", formattedPrice);
        else if (p_currency.equals("GBP"))
            return String.format("£%s", formattedPrice);
        else if (p_currency.equals("BYR"))
            return String.format("%s %s", formattedPrice, context.getResources().getString(R.string.currency_byr));
        else if (p_currency.equals("KZT"))
            return String.format("%s %s", formattedPrice, context.getResources().getString(R.string.currency_kzt));
        else if (p_currency.equals("AUD"))
            return String.format("%s %s", formattedPrice, context.getResources().getString(R.string.currency_aud));
        else if (p_currency.equals("MXN"))
            return String.format("%s %s", formattedPrice, context.getResources().getString(R.string.currency_mxn));
        else if (p_currency.equals("CAD"))
            return String.format("%s %s", formattedPrice, context.getResources().getString(R.string.currency_cad));
        else if (p_currency.equals("MYR"))
            return String.format("%s%s", context.getResources().getString(R.string.currency_myr), formattedPrice);
        else if (p_currency.equals("BRL"))
            return String.format("%s%s", context.getResources().getString(R.string.currency_brl), formattedPrice);
        else
            return String.format("$%s", formattedPrice);
    }
}
