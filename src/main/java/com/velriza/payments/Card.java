package com.velriza.payments;

import java.util.Calendar;

/**
 * The card typed into the donation and promotion forms: number (digits only), expiry month and
 * two-digit year, and CVV. American Express (34, 37) has 15 digits grouped 4-6-5 and a 4-digit
 * CVV, Diners Club (36, 38, 300-305) 14 digits grouped 4-6-4; other cards 16 digits grouped 4-4-4-4.
 */
public class Card {
    private String number, cvv;
    private Integer expMonth, expYear;

    public Card(String number, Integer expMonth, Integer expYear) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
    }

    public void setNumber(String number) { this.number = number; }
    public String getNumber() { return number; }
    public void setExpMonth(int expMonth) { this.expMonth = expMonth; }
    public Integer getExpMonth() { return expMonth; }
    public void setExpYear(int expYear) { this.expYear = expYear; }
    public Integer getExpYear() { return expYear; }
    public void setCvv(String cvv) { this.cvv = cvv; }
    public String getCvv() { return cvv; }

    private boolean isAmex() {
        return number != null && (number.startsWith("34") || number.startsWith("37"));
    }

    private boolean isDiners() {
        return number != null && number.matches("(3[68]|30[0-5]).*");
    }

    private int getLength() {
        return isAmex() ? 15 : isDiners() ? 14 : 16;
    }

    /** Digits before which the form puts a space. */
    private int[] getGroups() {
        return isAmex() || isDiners() ? new int[] {4, 10} : new int[] {4, 8, 12};
    }

    /** The longest the number field gets, spaces included. */
    public int getMaxLength() {
        return getLength() + getGroups().length;
    }

    /** True when the digits typed so far end a group, so the form adds a space. */
    public boolean shouldAddSpace() {
        for (int g : getGroups())
            if (number != null && number.length() == g) return true;
        return false;
    }

    /** The right number of digits, with a valid (Luhn) check digit. */
    public boolean validateNumber() {
        if (number == null || !number.matches("\\d+") || number.length() != getLength()) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpMonth() {
        return expMonth != null && expMonth >= 1 && expMonth <= 12;
    }

    /** A two-digit year not before this year. */
    public boolean validateExpYear() {
        return expYear != null && expYear < 100 && 2000 + expYear >= Calendar.getInstance().get(Calendar.YEAR);
    }

    /** Month and year valid, and not before this month. */
    public boolean validateExpiryDate() {
        Calendar now = Calendar.getInstance();
        return validateExpMonth() && validateExpYear() && (2000 + expYear > now.get(Calendar.YEAR)
                || expMonth >= now.get(Calendar.MONTH) + 1);
    }

    private boolean validateCvv() {
        return cvv != null && cvv.matches(isAmex() ? "\\d{4}" : "\\d{3}");
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCvv();
    }
}
