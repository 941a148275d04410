package com.telratec.stmeter;

import com.airhacks.afterburner.injection.Injector;
import com.google.common.eventbus.EventBus;
import com.telratec.stmeter.app.main.MainView;
import com.telratec.stmeter.utils.LicenceUitls;
import com.telratec.stmeter.utils.SerialPortHandler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.inject.Inject;

/**
 * Only the first port's handler is closed when the window closes; both handlers and the event bus
 * are created with the application.
 */
public class MainApp extends Application {
	
	
	private LicenceUitls licenceUitls = new LicenceUitls();
	/** Serial Port dispatcher and handler: */
	private SerialPortHandler spHandler = SerialPortHandler.getInstance(0);
	/** Serial Port dispatcher and handler: */
	private SerialPortHandler spHandler2 = SerialPortHandler.getInstance(1);
	/** Event bus to communicate between presenters: */
	private EventBus eventBus = new EventBus();
	
    @Inject
    MainView mainView;
    
    @Override
    public void start(Stage stage) {

		// Must run before mainView.getView() below, which loads the view and creates its
		// presenters.
		Injector.registerExistingAndInject(this);
		
		/** Set default locale to English so numbers use a decimal dot */
		
		Locale.setDefault(Locale.ENGLISH);
		
        Map<Object, Object> customProperties = new HashMap<>();
        // The map stays empty, so every configuration lookup returns null.
        Injector.setConfigurationSource(customProperties::get);
		Injector.injectMembers(SerialPortHandler.class, spHandler);
		Injector.injectMembers(SerialPortHandler.class, spHandler2);
		
		/** Make instances available via afterburner injection:*/
		Injector.injectMembers(EventBus.class, eventBus);
		Injector.injectMembers(LicenceUitls.class, licenceUitls);
		
		stage.getIcons().add(new Image(this.getClass().getResourceAsStream("/images/icon.png")));
      
		Scene scene = new Scene(mainView.getView());
		stage.setMinHeight(600);
		stage.setMinWidth(1300);
		// Fires only when the user closes the window, not on programmatic hide or Platform.exit().
		stage.setOnCloseRequest(we -> spHandler.closeSerialPort()); //Close serial port if the window is closed
		stage.setTitle("ST®Meter Plus");
		stage.setScene(scene);
		// Exiting on hide ends the whole application, so any other open windows close with it and
		// stop() runs.
		stage.setOnHidden(e -> Platform.exit());
		stage.show();
   
       
    }
   
	@Override
	public void stop(){
		// Runs once, after Platform.exit(); drops every instance the injector holds.
		Injector.forgetAll();
	}
    	

    public static void main(String[] args) {
        launch(args);
    }
    
}
