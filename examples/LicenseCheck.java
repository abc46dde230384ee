import in.co.torlevia.license.SahiProLicenseConsumer;

/**
 * The larger program's part: installs the licence file given as the argument, if there is one,
 * then verifies the licence as the program does at start.
 */
public class LicenseCheck {
    /**
     * Refusals are caught only as unchecked exceptions, since main declares none.
     */
    public static void main(String[] args) {
        try {
            SahiProLicenseConsumer licenseConsumer = new SahiProLicenseConsumer();
            // Without an argument, only the licence already installed is verified.
            if (args.length > 0) {
                licenseConsumer.install(args[0]);
            }
            System.out.println("Licence valid: " + licenseConsumer.verify(true, true));
        } catch (RuntimeException e) {
            System.out.println("Licence refused: " + e);
        }
    }
}
