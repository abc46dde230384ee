/*
 * Upgrades an installation in the parent of the working directory from one version to another. The
 * matching zip is downloaded from an update server into the temp directory. Every entry is checked
 * to resolve inside the install folder, and files about to be overwritten are copied to a
 * timestamped backup folder. The zip is then unpacked, and the paths listed in its
 * files_to_delete.txt are removed. The run goes ahead only when the license's expiry sorts at or
 * after the target version. When DEV.txt exists in the working directory, the unzip and deletions
 * are skipped but the backups still happen.
 */
package in.co.torlevia.upgrade;

import in.co.torlevia.license.SahiProLicenseConsumer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Logger;

import net.sf.sahi.util.FileUtils;
import net.sf.sahi.util.Utils;
import net.sf.sahi.util.ZipUtils;

public class SahiUpgradeClient {
    private static final Logger logger = Logger.getLogger(SahiUpgradeClient.class.getName());
    private String sahiInstallFolder = "../";
    /**
     * Evaluated when the object is built, so the backup folder is created even if the upgrade
     * later fails.
     */
    private String backUpPath = getBackUpPath();

    /**
     * Returns a folder for backup.
     */
    private String getBackUpPath() {
        // Named to the second, under "backups/" relative to the working directory, so runs in
        // different seconds use separate folders.
        final String backUpForCurrentUpgrade = "backups/" + new SimpleDateFormat("yyyy-MM-dd__HH_mm_ss").format(new Date()) + "/";
        new File(backUpForCurrentUpgrade).mkdirs();
        return backUpForCurrentUpgrade;
    }

    /**
     * Upgrade it.
     */
    public void upgrade(String upgradeFrom, String upgradeTo) {
        String zipFilePath = fetchZipFile(upgradeFrom, upgradeTo);
        logger.info("Zip File : " + zipFilePath);
        logger.info("Output File : " + sahiInstallFolder);
        try {
            // Every entry is validated before anything is backed up or written, so one escaping
            // path aborts the whole upgrade.
            for (String entry : new ZipUtils().list(zipFilePath)) {
                if (!isInsideFolder(sahiInstallFolder, entry.trim())) {
                    throw new IOException("Invalid entry in " + zipFilePath + ": " + entry);
                }
            }
            backUpFilesBeforeZip(zipFilePath);
            if (!isDevEnv()) {
                ZipUtils zipUtils = new ZipUtils();
                zipUtils.unzip(zipFilePath, sahiInstallFolder);
            }
            logger.info("File unzipped successfully");
            // Runs after unzipping because files_to_delete.txt arrives inside the zip.
            deleteDeletedFiles(sahiInstallFolder);
            logger.info("Files backed up and deleted successfully");
        } catch (Exception e) {
            logger.info("Failed to unzip file : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * True: if we are executing from a dev. environment. (Checks for file -- DEV.txt)
     */
    private boolean isDevEnv() {
        return new File("DEV.txt").exists();
    }

    /**
     * True: if the given relative path resolves to a location within the given folder.
     */
    private boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(Utils.concatPaths(folder, path)).getCanonicalPath();
            // Canonical paths resolve ".." and links. Adding the separator stops a sibling such as
            // base + "2" from matching merely by sharing the prefix. An IOException counts as
            // outside.
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Backs up all files that are going to be overwritten.
     */
    void backUpFilesBeforeZip(String zipFilePath) {
        ArrayList<String> list = new ZipUtils().list(zipFilePath);
        backUpFiles(list);
    }

    private void backUpFiles(Iterable<String> list) {
        for (String path : list) {
            path = path.trim();
            // A path must resolve inside both the install folder and the backup folder before it
            // is copied. Otherwise it is logged and skipped.
            if (!isInsideFolder(sahiInstallFolder, path) || !isInsideFolder(backUpPath, path)) {
                logger.info("Skipping: " + path);
                continue;
            }
            try {
                String from = Utils.concatPaths(sahiInstallFolder, path);
                // Files the upgrade only adds have nothing to back up.
                if (new File(from).exists()) {
                    String to = Utils.concatPaths(backUpPath, path);
                    FileUtils.copyFile(from, to);
                }
            } catch (IOException e) {
                // Turns a failed copy into an unchecked exception, ending the loop.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * @param upgradeFrom Raw Version Number Eg // 2014-01-01, 2014-01-01_00-00-00
     */
    private String fetchZipFile(String upgradeFrom, String upgradeTo) {
        // Both versions are normalised first, so the zip name and the query string use the
        // underscore-and-dash form.
        String to = getVersionForUpdate(upgradeTo);
        String from = getVersionForUpdate(upgradeFrom);
        String zipFileName = from + "-" + to + ".zip";
        String tempDir = System.getProperty("java.io.tmpdir");
        String zipFilePath = Utils.concatPaths(tempDir, zipFileName);

        String url = getUpgradeUrl() + "?from=" + from + "&to=" + to;
        logger.info(url);
        byte[] bytes = Utils.readURL(url);
        Utils.writeFile(bytes, zipFilePath, true);
        return zipFilePath;
    }


    /**
     * Versions can be requested in the following format:
     * 2014-01-01_00-00-00
     * 2014-01-01 00:00:00
     * 2014-01-01
     * <p>
     * This function converts all supported formats to the first one above.
     */
    String getVersionForUpdate(String version) {
        // A 10-character value such as "yyyy-mm-dd" gets a midnight time appended, giving
        // "yyyy-mm-dd_00-00-00" after the replacements below.
        if (version.length() == "yyyy-mm-dd".length()) {
            version = version + " 00:00:00";
        }

        version = version.replace(' ', '_');
        version = version.replace(':', '-');
        return version;
    }

    private void deleteDeletedFiles(String unzipfolder) {
        String filePath = Utils.concatPaths(unzipfolder, "files_to_delete.txt");
        if (!new File(filePath).exists()) {
            logger.info(filePath + " not found");
            return;
        }
        String filesToDeleteTxt = Utils.readFileAsString(filePath);
        ArrayList<String> lines = Utils.getTokens(filesToDeleteTxt);

        // Files are backed up before deletion, with the same both-folders check as overwritten
        // files.
        backUpFiles(lines);

        for (String line : lines) {
            line = line.trim();
            if (!isInsideFolder(unzipfolder, line)) {
                logger.info("Skipping: " + line);
                continue;
            }
            line = Utils.concatPaths(unzipfolder, line);
            if (new File(line).exists()) {
                logger.info("Deleting: " + line);
                if (!isDevEnv()) {
                    Utils.deleteFile(line);
                }
            }
        }

        if (!isDevEnv()) {
            // The list file itself is removed, so the deletions are not repeated by a later run.
            Utils.deleteFile(filePath);
        }
    }

    /**
     * The update server's address: the system property upgrade.url, else the vendor's.
     */
    private static String getUpgradeUrl() {
        // The system property upgrade.url overrides the default update server address.
        return System.getProperty("upgrade.url", "https://updates.example/update/SahiUpgrader.php");
    }

    private static void showVersions() {
        String url = getUpgradeUrl();
        // Fetches the server's root response and logs it as the available versions.
        byte[] bytes = Utils.readURL(url);
        String tags = new String(bytes);
        logger.info(tags);
    }

    public boolean checkIfVersionAvailableForLicense(String upgradeTo) {
        boolean verificationOk = false;
        try {
            //only try upgrading if the license to date >= version to upgrade.
            // else the upgrade wont make sense because the user's license wont be valid.
            String strExpires = (new SahiProLicenseConsumer()).expiresOn();
            // String.compareTo returns any signed value, so "> -1" means at or after. The order is
            // right because both strings are year-first with fixed-width fields. A shorter
            // date-only upgradeTo that is a prefix of the expiry counts as earlier.
            verificationOk = strExpires.compareTo(upgradeTo) > -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verificationOk;
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            logger.info("Please select a Sahi-PRO version to UPGRADE_TO:");
            showVersions();
            return;
        }
        String upgradeTo = args[0];
        // The current version is read relative to the working directory, like the "../" install
        // folder.
        String upgradeFrom = Utils.readFileAsString("../config/version_ts.txt").trim();
        SahiUpgradeClient sahiUpgradeClient = new SahiUpgradeClient();

        logger.info("isDevEnv() = " + sahiUpgradeClient.isDevEnv());
        if (!sahiUpgradeClient.checkIfVersionAvailableForLicense(upgradeTo)) {
            logger.info("Cant upgrade to " + upgradeTo + ". Your license expires before that.");
            return;
        }

        sahiUpgradeClient.upgrade(upgradeFrom, upgradeTo);

    }
}
