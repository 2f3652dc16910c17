/*
 * An immutable event with a merchant url and name, an integer error and an error message, all set
 * once in the constructor.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class PaymentMerchantUrlEvent {
    private final String merchantUrl;
    private final String merchantName;
    private final int merchantError;
    private final String errorMerchantMessage;

    /**
     * The errorMessage argument is stored in errorMerchantMessage and returned by getErrorMessage.
     */
    public PaymentMerchantUrlEvent(String merchantUrl, String merchantName, int merchantError, String errorMessage) {
        this.merchantUrl = merchantUrl;
        this.merchantName = merchantName;
        this.merchantError = merchantError;
        this.errorMerchantMessage = errorMessage;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public int getMerchantError() {
        return merchantError;
    }

    public String getErrorMessage() {
        return errorMerchantMessage;
    }
}
