/*
 * An immutable event with the outcome of creating a payment. It holds payment, transaction and
 * session ids, an integer error and an error message, all set once in the constructor. No value is
 * checked, so each field holds exactly what the sender passed, nulls included.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class PaymentCreateEvent {

    private final String paymentId;
    private final String transactionId;
    private final String sessionId;
    private final int paymentError;
    /**
     * Named differently from its getter's usual pattern but returned unchanged by
     * getErrorPaymentCreateMessage.
     */
    private final String errorPaymentCreateMessage;

    public PaymentCreateEvent(String paymentId, String transactionId, String sessionId, int paymentError, String errorPaymentCreateMessage) {
        this.paymentId = paymentId;
        this.transactionId = transactionId;
        this.sessionId = sessionId;
        this.paymentError = paymentError;
        this.errorPaymentCreateMessage = errorPaymentCreateMessage;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getPaymentError() {
        return paymentError;
    }

    public String getErrorPaymentCreateMessage() {
        return errorPaymentCreateMessage;
    }
}
