/*
 * Help window that shows itself on construction: a WebView filling a 1280×800 scene loads the
 * bundled General.html page, under the application icon and the title Help.
 */
package com.telratec.stmeter.app.help;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class Help extends Stage {

    public Help() {

        final WebView browser = new WebView();
        final WebEngine webEngine = browser.getEngine();

        final StackPane root = new StackPane();
        root.getChildren().add(browser);

        // Loading from a resource URL lets relative links in the page resolve against its bundled
        // location.
        webEngine.load(Help.class.getResource("/html/General.html").toExternalForm());

        final Scene scene = new Scene(root, 1280, 800);

        getIcons().add(new Image(this.getClass().getResource("/images/icon.png").toExternalForm()));
        setTitle("Help");
        setScene(scene);

        show();
    }

}
