/*
 * Holds the pure rules used by the SOS and reporting code: whether a report may be sent, phone
 * normalising and validation, how many SMS recipient slots to use, the sender text, and the hold
 * time for a press.
 */
package pl.wellenor.ochrona;

public final class Policy {
    public static boolean mayReport(boolean enabled, String current, String generation) {
        // A report is allowed only while protection is enabled and the current generation is
        // non-empty and equal to the one captured earlier.
        return enabled && current != null && !current.isEmpty() && current.equals(generation);
    }

    /**
     * Removes whitespace and hyphens, so "+48 600-100-200" becomes "+48600100200".
     */
    public static String phone(String value) { return value.replaceAll("[\\s-]", ""); }

    public static boolean validPhones(String first, String second) {
        // Numbers need a '+', a non-zero digit, then 7 to 14 more digits. The second number is
        // optional but must differ from the first.
        return first.matches("\\+[1-9][0-9]{7,14}")
            && (second.isEmpty() || (second.matches("\\+[1-9][0-9]{7,14}") && !first.equals(second)));
    }

    public static int[] recipientSlots(String second) {
        return second.isEmpty() ? new int[]{0} : new int[]{0, 1};
    }

    public static boolean validContact(String value) { return value.isEmpty() || value.matches("\\+[1-9][0-9]{7,14}"); }

    public static String senderDetails(String name, String phone) {
        // Empty parts are left out, so two empty inputs give "".
        return (name.isEmpty() ? "" : "Osoba: " + name + ". ") + (phone.isEmpty() ? "" : "Telefon kontaktowy: " + phone + ". ");
    }

    public static boolean holdComplete(boolean pressed, long elapsedMillis) {
        return pressed && elapsedMillis >= 2000;
    }
}
