package com.jaltatec.cardstorage.util;

import com.google.zxing.BarcodeFormat;

/**
 * Class for barcode validation
 */
public abstract class BarcodeFormatValidator {

    /**
     * Checks if given text can be encoded to given barcode format
     *
     * @param formatIn barcode format to check
     * @param content  content to encode
     * @return {@code true} if text can be encoded, {@code false} otherwise
     */
    public static boolean validate(BarcodeFormat formatIn, String content) {
        boolean result;
        // A null format throws NullPointerException here; formats not listed are always rejected.
        switch (formatIn) {
            case EAN_8:
                result = new EAN_8Validator().validate(content);
                break;
            case EAN_13:
                result = new EAN_13Validator().validate(content);
                break;
            case UPC_A:
                result = new UPCAValidator().validate(content);
                break;
            case CODABAR:
                result = new CodabarValidator().validate(content);
                break;
            case CODE_39:
            case CODE_128:
            // No content check is done for these formats; the writer's encode may still fail and
            // is caught by the caller.
            case QR_CODE:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public abstract boolean validate(String content);

    /**
     * Barcode format validator
     */
    private static class EAN_13Validator extends BarcodeFormatValidator {

        public EAN_13Validator() {
            super();
        }

        @Override
        public boolean validate(String content) {
            // A null content throws here rather than returning false.
            if (content.length() != 13) return false;
            return BarcodeFormatValidator.checkStandardUPCEANChecksum(content);
        }
    }

    /**
     * Barcode format validator
     */
    private static class EAN_8Validator extends BarcodeFormatValidator {

        public EAN_8Validator() {
            super();
        }

        @Override
        public boolean validate(String content) {
            if (content.length() != 8) return false;
            return BarcodeFormatValidator.checkStandardUPCEANChecksum(content);
        }
    }

    /**
     * Barcode format validator
     */
    private static class UPCAValidator extends BarcodeFormatValidator {

        public UPCAValidator() {
            super();
        }

        @Override
        public boolean validate(String content) {
            int length = content.length();
            // Only the length is checked, so letters pass; 11 digits means the writer adds the
            // check digit itself.
            return length == 11 || length == 12;
        }
    }

    /**
     * Barcode format validator
     */
    private static class CodabarValidator extends BarcodeFormatValidator {

        public CodabarValidator() {
            super();
        }

        @Override
        public boolean validate(String content) {
            // Empty content throws StringIndexOutOfBoundsException; a single character is both
            // start and end.
            String start = content.substring(0, 1);
            String end = content.substring(content.length() - 1);
            // Only a start and a stop letter from A-D are accepted, case-insensitive; the middle is
            // not checked.
            return start.matches("[a-dA-D]") && end.matches("[a-dA-D]");
        }
    }

    /**
     * UCC 8 or 13 digit checksum.
     *
     * @param s string for validation
     * @return {@code true} if checksum is valid, {@code false} otherwise
     */
    static boolean checkStandardUPCEANChecksum(CharSequence s) {
        int length = s.length();
        if (length == 0) return false;

        int sum = 0;
        // Positions counted from the right: the second-last digit and every other one to its left
        // get weight 3, the rest weight 1. For "96385074" the weighted digits sum to 90, which
        // passes.
        for (int i = length - 2; i >= 0; i -= 2) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            sum += digit;
        }
        sum *= 3;
        // The last character is the check digit, taken with weight 1 so a valid code makes the
        // whole sum a multiple of ten.
        for (int i = length - 1; i >= 0; i -= 2) {
            int digit = s.charAt(i) - '0';
            if (digit < 0 || digit > 9) {
                return false;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
