package uk.co.velveto.edl.app;

import android.app.Application;

import uk.co.velveto.edl.comms.SiteDetails;
import uk.co.velveto.edl.data.DataModel;

//
//Class to set up the app entry point
//
//----------------------------------------------------------------------------------------------
public class EthOSAppEntry extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Load the stored data model
		DataModel.loadDataModel(this);

		// This runs after loadDataModel because the site URL is read from the loaded data model.
		SiteDetails.SITE_NAME = DataModel.retrieveData().getSiteUrl();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		DataModel.saveDataModel();	// Persist the data model
	}
}
