/*
 * Contract for components that hand out a RoboSpice SpiceManager.
 */
package fr.sysato.net;

import com.octo.android.robospice.SpiceManager;

public interface IRobospiceActivity {

	public SpiceManager getSpiceManager();

}
