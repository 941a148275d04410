/*
 * Fills the About dialog with the logo, the running version and a download address, then probes
 * the server for a newer build and, when one answers, shows that build's address and a notice
 * instead. The probing helpers share the static version and formatter with initialize, so the
 * pattern set there shapes each probed file name.
 */
package com.telratec.stmeter.app.about;

import java.awt.Desktop;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;



public class AboutPresenter implements Initializable {

	Image image = new Image(getClass().getResource("/images/logo_black.png").toExternalForm());

	@FXML
	private Hyperlink hpLink;
	@FXML
	private ImageView imageView;
	@FXML
	private Label version;
	@FXML
	private Label lblVersion;

	/**
	 * Printed with two decimals as "4.91"; each probe adds 0.01 to a copy of it.
	 */
	static double version_nr = 4.91;

	static NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
	static DecimalFormat df = (DecimalFormat) nf;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// Two fixed decimals mean that even if 4.91 + 0.01 lands slightly off as a double, it
		// still prints as "4.92".
		df.applyPattern("#.00");
		imageView.setImage(image);
		version.setText("ST®Meter Plus Version " + df.format(version_nr));
		hpLink.setText("download.vendor.example/STMeterPlus-" + df.format(version_nr) + ".exe");
		if (!checkForNewVersion().equals("")) {
			hpLink.setText(checkForNewVersion());
			lblVersion.setText("New version available! Download:");
		}

	}

	@FXML
    private void handleHPLink(ActionEvent event) {
        Desktop desktop = Desktop.getDesktop();
        // Without browse support the click does nothing, and errors are only printed.
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
				String target = hpLink.getText();
				// The link text may already carry a scheme
				if (!target.startsWith("http://") && !target.startsWith("https://")) {
					target = "https://" + target;
				}
				desktop.browse(new URI(target));
			} catch (IOException exc) {
				exc.printStackTrace();
			} catch (URISyntaxException ex) {
				ex.printStackTrace();
			}
        }
    }

	public static String checkForNewVersion() {
		try {
			double version_nr_t = version_nr;

			// Makes at most 99 probes, from version + 0.01 through version + 0.99; the first
			// address that answers wins, and "" means none did.
			for (double i = 1; i < 100; i++) {

				version_nr_t += 0.01;

				String link = "https://download.vendor.example/STMeterPlus-" + df.format(version_nr_t) + ".exe";

				if (exists(link)) {
					return link;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return "";
	}

	private static boolean exists(String URLName) {
		try {
			// This setting applies to every HttpURLConnection in the JVM; here a redirect counts
			// as absent, since only a 200 reply to HEAD gives true.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(URLName).openConnection();
			con.setRequestMethod("HEAD");
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
