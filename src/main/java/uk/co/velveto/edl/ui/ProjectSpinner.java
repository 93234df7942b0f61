package uk.co.velveto.edl.ui;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;

/**
 * 
 * Cheap class for abstracting the project spinner into something we can reuse
 *
 */
public class ProjectSpinner {
	Spinner spinner;
	Activity activity=null;
	
	private ArrayList<Project> projects = new ArrayList<Project>();
	
	/**
	 * Create a project spinner
	 * 
	 * @param a Activity that holds this project spinner
	 * @param res Resource id of the spinner view
	 */
	ProjectSpinner (Activity a, int res) {
		// The visible projects are copied once, so later data changes do not reach this spinner.
		projects.addAll(DataModel.retrieveData().getVisibleProjects());
		activity = a;
		spinner =(Spinner) activity.findViewById(res);
		setupSpinner();
	}
	
	private void setupSpinner() {
		String[] listItems = new String[projects.size()];
		
		int i = 0;
		for (Project p:projects) {
			// Titles keep the order of projects, so a spinner position indexes projects directly.
			listItems[i++] = p.getProjectTitle();
		}

		ArrayAdapter<String> spinnerItemAdapter = new ArrayAdapter<String>(activity,android.R.layout.simple_spinner_item,listItems);
		spinnerItemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(spinnerItemAdapter);
	}

	/**
	 * Get the currently selected project
	 * @return Project at the selected spinner position
	 */
	Project getSelectedProject() {
		// With no selection the position is -1, and get() throws on that or on an empty list.
		return projects.get(spinner.getSelectedItemPosition());
	}

	
	/**
	 * Select the spinner item that corresponds to this project
	 * 
	 * @param p Project to select
	 * @return true if the project is found in the list
	 */
	boolean setSelectedProject(Project p) {
		boolean retVal = false;
		
		
		// Matching uses Project.equals; -1 means not found and leaves the selection unchanged.
		int spinnerIndex = projects.indexOf(p);
		
		if (spinnerIndex >= 0) {
			spinner.setSelection(spinnerIndex);
			retVal = true;
		}
		
		return retVal;
	}
}
