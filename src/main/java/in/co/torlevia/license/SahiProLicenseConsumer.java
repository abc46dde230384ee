/*
 * Checks the installed license against a public-key keystore packaged in the application, reports
 * its holder, issue and expiry dates, and warns about expiry on the console. The constructor
 * builds the keystore, cipher and license parameters once, and each public method creates a fresh
 * LicenseManager from them and calls verify(). When verification fails and messages are on, a
 * dialog lets the user pick a new license file. That file is copied into the user config folder,
 * installed and verified again, and this repeats until a license passes or the user cancels. The
 * last expiry warning is kept in a static field that every instance shares.
 */
package in.co.torlevia.license;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.sf.sahi.config.Configuration;
import net.sf.sahi.util.FileUtils;

public class SahiProLicenseConsumer {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(SahiProLicenseConsumer.class.getName());
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the subject, preferences node, keystore and cipher settings that every LicenseManager
	 * in this class is created from.
	 */
	private LicenseParam licenceParam;
	private CipherParam cipherParam;
	private KeyStoreParam publicKeyStoreParam;
	
	/**
	 * Build timestamp in "yyyy-MM-dd HH:mm:ss" form, as read by parseDate; a license without an
	 * end date whose issue date is more than 365 days before it is rejected.
	 */
	private String currentVersion = "2014-11-17 17:12:19";
	
	/**
	 * Static, so getExpireMessage returns whatever the most recent showExpireMessage call on any
	 * instance left here, or null.
	 */
	private static String expireMessage;
	
	public SahiProLicenseConsumer() {
		publicKeyStoreParam = getKeyStoreParam();
		cipherParam = getCipherParam();
		licenceParam = getLicenseParam(publicKeyStoreParam, cipherParam);
	}
	
	
	/**
	 * Install a license.
	 */
	public void install(String licenseFile) 
	{
		LicenseManager licenseManager = new LicenseManager(licenceParam);
		
		try {
			// Removes any license already stored before installing the new file. A failure in
			// either step is only printed, so callers learn the outcome only by verifying
			// afterwards.
			licenseManager.uninstall();
			licenseManager.install(new File(licenseFile));
			
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
		}
		
	}

	/**
	 * Verify a license and print its details.
	 */
	public void print() 
	{
		LicenseManager licenseManager = new LicenseManager(licenceParam);
		LicenseContent licenseContent;
		try {
			licenseContent = licenseManager.verify();
			Date date = licenseContent.getNotAfter();
			if (date != null) {
				System.out.println(">>>> License expires on " + date);
				
			} else if (getDifferenceInDays(parseDate(currentVersion), licenseContent.getIssued()) > 365) {
				System.out.println(">>>> This license is incompatible with the current version");
	
			}
			
			// Drops the first three characters of the holder's distinguished name, taking it to
			// start with "CN=".
			System.out.println(">>>> " + licenseContent.getInfo() + " licensed to " 
					+ licenseContent.getHolder().getName().substring("CN=".length()));
			
			System.out.println(">>>> Issued on " + licenseContent.getIssued());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Verify a license.
	 */
	public boolean verify(boolean showMsg, boolean showAddLicenseMsg) {
		LicenseManager licenseManager = new LicenseManager(licenceParam);
		LicenseContent licenseContent;
		
		
		try {
			licenseContent = licenseManager.verify();
			
			if(showMsg) {
				
				Date date = licenseContent.getNotAfter();
				// Runs before the dates are printed so any warning appears first. It verifies the
				// license again and can throw, which lands in the catch below.
				showExpireMessage(date);
				
				if(expireMessage != null) {
					System.out.println(expireMessage);
				}
				
				if (date != null) {
					System.out.println(">>>> License expires on " + date);
					
				} else if (getDifferenceInDays(parseDate(currentVersion), licenseContent.getIssued()) > 365) {
					// Throwing sends the incompatible license through the same invalid/expired
					// path as a failed signature, so verify returns false.
					throw new Exception("This license is incompatible with the current version");
					
				}
				
				System.out.println(">>>> " + licenseContent.getInfo() + " licensed to " 
						+ licenseContent.getHolder().getName().substring("CN=".length()));
				
				System.out.println(">>>> Issued on " + licenseContent.getIssued());
			}
			
		} catch (Exception e) {
			if(showMsg) {
				System.out.println("****                          ****");
				System.out.println(">>>>Invalid / Expired license.<<<<");
				System.out.println("****                          ****");
				
				showAlertMsg();
			}
			return false;
		}
		return true;
		
	}
	
	/**
	 * Sets and returns the message to show just before or after the expiry.
	 */
	public String showExpireMessage(Date expirationDate) throws Exception {
		
		expireMessage = null;
		
		LicenseManager licenseManager = new LicenseManager(licenceParam);
		LicenseContent licenseContent;
		Date date = null;
		licenseContent = licenseManager.verify();
		
		Date todayDate = new Date();
		
		if (expirationDate != null) {
			date = expirationDate;
			
			// Whole days, truncated toward zero. An expiry 10 days and 3 hours away gives 10, and
			// anything less than a day before or after now gives 0, the "today" case.
			long daysRemaining = getDifferenceInDays(date, todayDate);
			if (daysRemaining > 0 && daysRemaining <= 15 ) { 
				expireMessage = ">>>> Your Sahi Pro license will expire in "+daysRemaining + " days.\n"
						+ ">>>> Please visit http://vendor.example/ to buy your license.\n";
			} else if (daysRemaining == 0) {
				expireMessage = ">>>> Your Sahi Pro license will expire today.\n"
						+ ">>>> Please visit http://vendor.example/ to buy your license.\n";
				
			} else if (daysRemaining < 0) {
				expireMessage = ">>>> Your Sahi Pro license has expired.\n"
						+ ">>>> Please visit http://vendor.example/ to buy your license.\n";
			}
			
		} else if(getDifferenceInDays(todayDate, licenseContent.getIssued()) > 350
				&& getDifferenceInDays(todayDate, licenseContent.getIssued()) < 365) {
			expireMessage = ">>>> Your Sahi Pro license will expire in "
					+ (365 - getDifferenceInDays(todayDate, licenseContent.getIssued())) + " days.\n"
					+ ">>>> Please visit http://vendor.example/ to renew your license.\n";
			
		} else if(getDifferenceInDays(todayDate, licenseContent.getIssued()) == 365) {
			expireMessage = ">>>> Your Sahi Pro license will expire today.\n"
					+ ">>>> Please visit http://vendor.example/ to renew your license.\n";
			
		} else if (getDifferenceInDays(todayDate, licenseContent.getIssued()) > 365) {
			expireMessage = ">>>> Your Sahi Pro license has expired.\n"
					+ ">>>> Please visit http://vendor.example/ to renew your license.\n";
			
		} 
		
		return expireMessage;
	}
	
	public static String getExpireMessage() {
		return expireMessage;
	}
	
	/**
	 * Returns the expiry date as "yyyy-MM-dd_HH-mm-ss", the same year-first form that upgrade
	 * version strings are converted to, so the two can be compared as strings. Any failure becomes
	 * a generic exception.
	 */
	public String expiresOn() throws Exception {
		try{
			LicenseManager licenseManager = new LicenseManager(licenceParam);
			LicenseContent licenseContent;
			Date date = null;
			licenseContent = licenseManager.verify();
			date = licenseContent.getNotAfter();
			if (date == null) {
				date = licenseContent.getIssued();
				// Cloned so that adding a year does not change the Date held by the license
				// content.
				date = (Date) date.clone();
				date.setYear(date.getYear() + 1);
			}
			return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(date);
		}catch (Exception e){
			throw new Exception("Could not get expiry date");
		}
	}
	
	/**
	 * Millisecond difference divided by a day's 86400000 ms and cast to int. Positive means date1
	 * is later.
	 */
	private int getDifferenceInDays(Date date1, Date date2) {
		return (int) ((date1.getTime() - date2.getTime()) / 86400000);
	}
	
	private Date parseDate(String currentDate) throws ParseException {
		SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateformatJava.parse(currentDate);
		
	}
	
	
	/**
	 * Opens a modal error dialog. "Add License" (index 0) opens a file chooser. Any other result,
	 * including closing the dialog, ends the JVM. If the dialog itself fails, the text is printed
	 * to the console and the process also exits.
	 */
	private void showAlertMsg() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			UIManager.put("OptionPane.font", "arial");
			String[] options =
		    { "Add License", "Cancel" };

			String msg = "This license is invalid/expired"
					+ "\n\n"
					+ "Please contact support@vendor.example for license renewal"
					+ "\n\n"
					+ "If you wish to add a valid license, click 'Add License'"
					+ "\n\n";
			int choice = JOptionPane.showOptionDialog(null, msg, "Sahi Pro", JOptionPane.YES_NO_OPTION,
					JOptionPane.ERROR_MESSAGE, null, options, "Not Available");

			if(choice == 0) {
				JFileChooser chooser = new JFileChooser();
				chooser.showOpenDialog(null);
				File attachLicenseFIle = chooser.getSelectedFile();
				moveLicenseToConfigDir(attachLicenseFIle);
			} else {
				System.exit(0);
			}
		} catch (Exception e) {
			String msg = "\n\n\n\nThis license is invalid/expired"
					+ "\n\n"
					+ "Please contact support@vendor.example for license renewal"
					+ "\n\n"
					+ "If you have a valid license, copy your license.data file into sahi/userdata/config folder and restart."
					+ "\n\n\n\n";
			try {
				// Waits a second before printing; an interruption here is ignored.
				Thread.sleep(1000);
			} catch(Exception ex) {}
			
			System.out.println(msg);
			System.exit(0);
			
		}
	}

	 /**
	  * Opens a file chooser and ignores the selection.
	  */
	 private class FileAction implements ActionListener {
		    public void actionPerformed(ActionEvent e) {
		       JFileChooser chooser = new JFileChooser();
			   chooser.showOpenDialog(null);
		    	
		    }
		 }
	
	/**
	 * A null file means the chooser was cancelled, so the license is verified again, which shows
	 * the dialog once more while the license is still invalid.
	 */
	private void moveLicenseToConfigDir(File uploadedFile) throws IOException {
		if (uploadedFile == null) {
			verify(true, true);
			return;
		}
		final String fileName = uploadedFile.getName();
		if (uploadedFile.exists()) {
			// The copy always lands at config/license.data under the user path, replacing any
			// earlier file of that name before it is installed.
			File dst = new File(Configuration.getAbsoluteUserPath("config/license.data"));
			FileUtils.copyFile(uploadedFile, dst);

			install(dst.getPath());
			if (verify(true, true)) {
				JOptionPane.showMessageDialog(null, 
						"License added successfully."
			    		+ "\n\n"
			    		+ "Happy hassle free testing!" +
			    		"\n", 
	      				"Sahi Pro", 
	      				 JOptionPane.INFORMATION_MESSAGE);
			}

		} else {
			JOptionPane.showMessageDialog(null, "The license file is invalid or does not exist!", 
	    			"Sahi Pro", 
	     				 JOptionPane.ERROR_MESSAGE);
			verify(true, true);
		}
	}
	
	
	/**
	 * Wraps the two parameter objects. The preferences node for this class's package is the store
	 * LicenseManager installs into and verify reads from.
	 */
	private LicenseParam getLicenseParam(final KeyStoreParam publicKeyStoreParam, final CipherParam cipherParam) {
		LicenseParam licenceParam =  new LicenseParam() {
			@Override
			public String getSubject() {
				return "Sahi Pro";
			}

			@Override
			public Preferences getPreferences() {				
				return Preferences.userNodeForPackage(SahiProLicenseConsumer.class);
			}

			@Override
			public KeyStoreParam getKeyStoreParam() {
				return publicKeyStoreParam;
			}

			public CipherParam getCipherParam() {
				return cipherParam;
			}
		};
		
		return licenceParam;
	}
	
	private CipherParam getCipherParam() {
		CipherParam cipherParam = new CipherParam() {
			@Override
			public String getKeyPwd() {
				return "KEY_PASSWORD_PLACEHOLDER";
			}
		};
		
		return cipherParam;
	}
	
	
	/**
	 * Opens the keystore from a classpath resource and throws FileNotFoundException when the
	 * resource is absent. No key password is given, and the entry is looked up by its alias.
	 */
	private KeyStoreParam getKeyStoreParam() {

		KeyStoreParam publicKeyStoreParam = new KeyStoreParam() {
			@Override
			public InputStream getStream() throws IOException {
				final String resourceName = "/in/co/torlevia/resources/SahiProLicenseHelper.data";
				final InputStream in = getClass().getResourceAsStream(resourceName);
				
				if (null == in)
					throw new FileNotFoundException(resourceName);

				return in; 
			}

			@Override
			public String getStorePwd() {
				return "STORE_PASSWORD_PLACEHOLDER";
			}

			@Override
			public String getKeyPwd() {
				return null;
			}

			@Override
			public String getAlias() {
				return "publiccert";
			}
		};

		return publicKeyStoreParam;
	}
	
}
