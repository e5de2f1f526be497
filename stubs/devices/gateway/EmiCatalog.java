/*
 * Holds a fixed catalog of three issuing banks, each with six-digit card prefixes, a yearly
 * percent rate per tenure in months, a cash-back percent and an inclusive amount range. Banks are
 * found by code, ignoring case, or by the first six digits of a card number. Instalments use the
 * annuity formula with the yearly rate divided by 1200, and an even split when the rate is zero.
 */
package devices.gateway;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The EMI offers the gateway stand-in knows: issuing banks with their card BINs, interest rate per
 * tenure, cash back and amount limits; monthly instalments are computed from them.
 */
final class EmiCatalog {

    /** One issuing bank's EMI offer. */
    static final class Bank {
        final String code;
        final String name;
        final List<String> bins;
        /** Yearly interest rate in percent, by tenure in months. */
        final Map<Integer, BigDecimal> rates = new LinkedHashMap<Integer, BigDecimal>();
        final BigDecimal cashBackRate;
        final BigDecimal minAmount;
        final BigDecimal maxAmount;

        Bank(String code, String name, String[] bins, double[][] rates, double cashBackRate, double min, double max) {
            this.code = code;
            this.name = name;
            this.bins = Arrays.asList(bins);
            for (double[] rate : rates) {
                this.rates.put((int) rate[0], BigDecimal.valueOf(rate[1]));
            }
            this.cashBackRate = BigDecimal.valueOf(cashBackRate);
            this.minAmount = BigDecimal.valueOf(min);
            this.maxAmount = BigDecimal.valueOf(max);
        }

        List<Integer> tenures() {
            return new ArrayList<Integer>(rates.keySet());
        }

        BigDecimal rate(int tenure) {
            BigDecimal rate = rates.get(tenure);
            return rate == null ? BigDecimal.ZERO : rate;
        }

        boolean offers(int tenure) {
            return rates.containsKey(tenure);
        }

        boolean allows(BigDecimal amount) {
            return amount.compareTo(minAmount) >= 0 && amount.compareTo(maxAmount) <= 0;
        }

        /** Monthly instalment: P·r·(1+r)^n / ((1+r)^n − 1), r the monthly rate. */
        BigDecimal monthly(BigDecimal amount, int tenure) {
            BigDecimal r = rate(tenure).divide(BigDecimal.valueOf(1200), MathContext.DECIMAL64);
            if (r.signum() == 0) {
                return amount.divide(BigDecimal.valueOf(tenure), MathContext.DECIMAL64);
            }
            BigDecimal growth = BigDecimal.ONE.add(r).pow(tenure, MathContext.DECIMAL64);
            return amount.multiply(r).multiply(growth).divide(growth.subtract(BigDecimal.ONE), MathContext.DECIMAL64);
        }

        BigDecimal payable(BigDecimal amount, int tenure) {
            return monthly(amount, tenure).multiply(BigDecimal.valueOf(tenure));
        }

        BigDecimal cashBack(BigDecimal amount) {
            return amount.multiply(cashBackRate).divide(BigDecimal.valueOf(100), MathContext.DECIMAL64);
        }
    }

    final List<Bank> banks = new ArrayList<Bank>();

    EmiCatalog() {
        banks.add(new Bank("HDFC", "HDFC Bank", new String[]{"485498", "436520", "552260"},
                new double[][]{{3, 13}, {6, 13}, {9, 14}, {12, 14}}, 0, 3000, 500000));
        banks.add(new Bank("ICICI", "ICICI Bank", new String[]{"447746", "524376", "540282"},
                new double[][]{{3, 14}, {6, 14}, {9, 15}, {12, 15}, {18, 15}}, 1, 2500, 300000));
        banks.add(new Bank("SBI", "SBI Card", new String[]{"421337", "524193", "461790"},
                new double[][]{{3, 14}, {6, 14}, {12, 15}, {24, 15}}, 0, 2000, 400000));
    }

    Bank bank(String code) {
        for (Bank bank : banks) {
            if (bank.code.equalsIgnoreCase(code)) {
                return bank;
            }
        }
        return null;
    }

    Bank bankOfBin(String bin) {
        for (Bank bank : banks) {
            if (bin != null && bin.length() >= 6 && bank.bins.contains(bin.substring(0, 6))) {
                return bank;
            }
        }
        return null;
    }
}
