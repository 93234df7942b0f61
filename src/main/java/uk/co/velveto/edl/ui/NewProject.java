/*
 * Screen that creates a project from a form: a name, description and client, comma-separated tags
 * and themes, and a social-media checkbox. okPressed builds the Project, adds it to the data
 * model, starts its web creation, commits and closes. Leaving by the cancel button or the back key
 * first asks for confirmation.
 */
package uk.co.velveto.edl.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Arrays;

import uk.co.velveto.edl.data.ClientDetails;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.Tag;

public class NewProject extends EthOSBaseActivity {

    private EditText 		nameET = null;
    private EditText 		briefET = null;
    private EditText 		clientET = null;
    private EditText 		tagsET = null;
    private EditText 		themesET = null;    
    private CheckBox		socialMediaCB = null;

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.new_project);
        setTitle(R.string.new_project);
        
        nameET = (EditText)findViewById(R.id.projectName);
        briefET = (EditText)findViewById(R.id.projectDescription);
        clientET = (EditText)findViewById(R.id.projectClient);
        tagsET = (EditText)findViewById(R.id.projectTags);
        themesET = (EditText)findViewById(R.id.projectThemes);
        socialMediaCB = (CheckBox)findViewById(R.id.socialMedia);
        
        Button ok = (Button)findViewById(R.id.okButton);
        Button cancel = (Button)findViewById(R.id.cancelButton);
        
        ok.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			okPressed();
    		}    		
    	});

        cancel.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			cancelPressed();
    		}    		
    	});
    }

	protected void cancelPressed() {
			// Only OK on the warning finishes; the Cancel button has a null listener, so it just
			// dismisses the dialog and keeps the form.
			Dialog d = new AlertDialog.Builder(this)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(R.string.cancel_warning)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
			d.show();
	}

	protected void okPressed() {
		String name = nameET.getText().toString() ;
		String description = briefET.getText().toString();
		String client = clientET.getText().toString();
		String tagsStr = tagsET.getText().toString();
		String themesStr = themesET.getText().toString();
		
		// Parts are not trimmed and empty ones are skipped, so "a, b," gives "a" and " b", and an
		// empty field gives none.
		String[] tags = tagsStr.split(",");
		String[] themes = themesStr.split(",");
		
		Log.v("EthOS", "themes are" + Arrays.toString(themes));
		Toast.makeText(this, "Creating project", Toast.LENGTH_LONG).show();
		
		// The project is filled in completely before it is added to the data model.
		Project project = new Project(name, false);
		
		project.setDescription(description, false);
		project.setClient(new ClientDetails(client), false);
		
		for (String tag : tags) {
			if (tag.length() > 0)
				project.addTag(new Tag(tag), false);
		}

		for (String theme: themes) {
			if (theme.length() > 0)
				project.addTheme(new Tag(theme), false);
		}
		
		project.setSocial(socialMediaCB.isChecked());
		
		// The project is added, then its web creation is started, and the commit comes after both,
		// so the stored data includes the new project.
		DataModel.retrieveData().addProject(project);
		
		project.startWebCreateProject();
		DataModel.commitData();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Dialog d = new AlertDialog.Builder(this)
		.setTitle(android.R.string.dialog_alert_title)
		.setMessage(R.string.cancel_warning)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				// NewProject.super reaches the activity's own back handling from inside the
				// anonymous listener; plain super would mean the listener's superclass.
				NewProject.super.onBackPressed();
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.create();
	d.show();
	}
}
