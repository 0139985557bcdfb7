/*
 * Supplies key/value data for the HTML menu pages and carries out the user actions those pages
 * trigger. params builds a fresh map for one page constant, filling container rows, load-error
 * lists or about-page details, and finally merges in the shared currentState map. doAction routes
 * each ACTIONS value to the matching action class, resolving the container from the base string
 * passed as param. The decrypt and explorer actions first show a warning dialog that the user can
 * switch off for good through the saved settings.
 */
package com.fh.crococryptmirror.ui;

import com.fh.crococryptmirror.Launcher;
import com.fh.crococryptmirror.Platforms;
import com.fh.crococryptmirror.action.BatchSync;
import com.fh.crococryptmirror.action.CreateContainer;
import com.fh.crococryptmirror.action.DecryptContainer;
import com.fh.crococryptmirror.action.DeleteContainer;
import com.fh.crococryptmirror.action.ImportContainer;
import com.fh.crococryptmirror.action.ManualSync;
import com.fh.crococryptmirror.action.UpdateContainer;
import com.fh.crococryptmirror.crypto.ContainerStore;
import com.fh.crococryptmirror.crypto.CryptoCentral;
import com.fh.crococryptmirror.crypto.PWTriggerChange;
import com.fh.crococryptmirror.crypto.StringResult;
import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.utils.P;
import com.fh.webdav.Main;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Needed because currentState is created as an anonymous HashMap subclass, which is serializable.
 */
@SuppressWarnings("serial")
public class UIMaker {
	
	public static enum ACTIONS {keyfile_open, keyfile_changepw, container_autosync, container_mirror, container_delete, container_decrypt, container_explorer, container_syncall, container_create, container_import};

	/**
	 * The \Q...\E quoting makes this regex match the literal text ?|? rather than treat ? and | as
	 * operators.
	 */
	public static final String HTML_FORM_SEP = "\\Q?|?\\E";



	public static final String HTML_PARAM_SEP = "###";
	/**
	 * Shared, mutable state merged into every params result; it starts with an empty syncprogress
	 * entry so page placeholders for it always have a value.
	 */
	public static final HashMap<String, String> currentState = new HashMap<String, String>() {{put("syncprogress", "");}};
	
	/**
	 * Returns a new map on each call; pages without a case still receive the currentState entries.
	 */
	public static final HashMap<String, String> params(T m) {


		HashMap<String, String> hm = new HashMap<String, String>();

		switch (m) {
			case MENU_start: {
				String tmp = Resource.getDatafolder().getAbsolutePath();
				if (tmp == null) tmp = T.General_none.val();
				hm.put("settingsfolder", tmp);
				break;
			}
			case MENU_intro: {
				hm.put("text", T.MENU_intro_text.val());
				hm.put("abbr", T.General_cancel.val());
				break;
			}
			case MENU_container: {

				StringBuilder sb = new StringBuilder();


				// One map is reused for every row, so each key written in the loop overwrites the
				// previous container's value before the row is appended.
				HashMap<String, String> local = new HashMap<String, String>();
				// Numbering is one-based: the third container listed gets contno "3".
				int contno = 0;
				for (Container c : ContainerStore.getAll()) {
					contno++;
					local.put("contno", String.valueOf(contno));
					local.put("src", sani(c.getSourceString()));
					local.put("containerbaseshow", sani(c.getBaseString()));
					try {
						// The URL-encoded base is also quote-escaped, while containerbaseshow
						// keeps the readable form for display.
						local.put("containerbase", sani( URLEncoder.encode(c.getBaseString(), "UTF-8")));
					} catch (Exception e) {
						e.printStackTrace();
					}



					if (c.isAutosync()) {
						local.put("switch",  T.Container_switchoff.val());
					} else {
						local.put("switch",  T.Container_switchon.val());
					}
					sb.append(T.MENU_container_list.parameterize(local));
				}
				

				// An empty default keeps the errors placeholder filled when every container
				// loaded.
				hm.put("errors", "");
				hm.put("list", sb.toString());
				

				// Each load-failure message is followed by a br tag, so two messages yield
				// "a<br>b<br>".
				if (ContainerStore.notloaded_messages.size() > 0) {
					local.clear();
					sb = new StringBuilder();
					for (String s : ContainerStore.notloaded_messages) {
						sb.append(s + "<br>");
					}
					local.put("errlist", sb.toString());
					hm.put("errors", T.MENU_container_errorlist.parameterize(local));
					local.clear();
				}

				break;
			}
			
			case MENU_containerempty: {
				hm.put("errors", "");
				if (ContainerStore.notloaded_messages.size() > 0) {
					HashMap<String, String> errs = new HashMap<>();
					StringBuilder sberr = new StringBuilder();
					for (String s : ContainerStore.notloaded_messages) {
						sberr.append(s + "<br>");
					}
					errs.put("errlist", sberr.toString());
					hm.put("errors", T.MENU_container_errorlist.parameterize(errs));
					errs.clear();
				}
				break;
			}
			case MENU_about: {
				hm.put("appname", Resource.optTitlePortable());
				hm.put("portable", "");
				if (Resource.isPortable()) {
					hm.put("portable", T.MENU_about_portable.val());
				}



				break;
			}
			
			default: {
				break;
			}
		}
		// Merged last, so a currentState key overrides any same-named key set in the switch above.
		hm.putAll(currentState);
		return hm;
	}
	
	public static void doAction(ACTIONS act) {
		UIMaker.doAction(act, null);
	}
	/**
	 * Any exception from an action is caught and printed, so a failing action never propagates to
	 * the caller; a null action does nothing.
	 */
	public static void doAction(ACTIONS act, String param) {
		if (act == null) return;
		try {
		switch (act) {

		
			case keyfile_open: {
				Desktop.getDesktop().open(new File(Resource.getKeyfile().getPath()).getParentFile());
				break;
			}
			case keyfile_changepw: {
				PWTriggerChange.main(new StringResult() {public void receive(char[] ret) {
					// A null password array ends the callback without any dialog.
					if (ret == null) return;
					if (CryptoCentral.createpwsilent(ret)) {
						JOptionPane.showMessageDialog(Launcher.frame(), T.PWTriggerChange_success);	
					} else {
						JOptionPane.showMessageDialog(Launcher.frame(), T.PWTriggerChange_error);	
					}
				}});
				
				
				
				break;
			}
			
				
			
			case container_autosync: {
				Container c = ContainerStore.getContainerFromBase(param);
				// Flips the flag, saves it through UpdateContainer, then redraws the list so the
				// on/off label matches.
				c.setAutosync(!c.isAutosync());
				UpdateContainer.update(c);
				Launcher.updateContainerUI();
				break;
			}
			case container_mirror: {
				ManualSync.enc(Launcher.frame(), ContainerStore.getContainerFromBase(param));
				break;
			}
			case container_delete: {
				DeleteContainer.delete(Launcher.frame(), ContainerStore.getContainerFromBase(param));
				break;
			}
			case container_decrypt: {
				// Decryption needs the container base string; without it the action stops here.
				if (param == null || param.length() == 0) {
					
					System.err.println("ERR - no container path");
					break;
				}
				if (Resource.getSettings().getInt(P.disable_decryptwarning) != 1) {
		
					Object[] opt = {T.Decrypt_warning_ok, T.Decrypt_warning_disable};
					int retval = JOptionPane.showOptionDialog(Launcher.frame(), T.Decrypt_warning, "CrococryptMirror", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opt, opt[0]);
					
					// showOptionDialog returns the chosen option's index, so 1 is the disable
					// button; closing the dialog returns -1, and decryption still proceeds in
					// every case.
					if (retval == 1) {
						Resource.getSettings().set(P.disable_decryptwarning, 1);
						Resource.getSettings().save();
					}
				}
				DecryptContainer.decrypt(Launcher.frame(), ContainerStore.getContainerFromBase(param));
				break;
			}
			case container_explorer: {
				if (Resource.getSettings().getInt(P.disable_explorerwarning) != 1) {
					
					Object[] opt = {T.Explorer_warning_ok, T.Explorer_warning_disable};
					int retval = JOptionPane.showOptionDialog(Launcher.frame(), T.Explorer_warning, "CrococryptMirror", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opt, opt[0]);
					
					// Same pattern as decrypt: choosing index 1 stores the flag and saves settings
					// so the warning is skipped next time.
					if (retval == 1) {
						Resource.getSettings().set(P.disable_explorerwarning, 1);
						Resource.getSettings().save();
					}
				}
				// serve the container over local WebDAV; XP opens it in the browser instead of Explorer
				int port = new Main().start(ContainerStore.getContainerFromBase(param));
				if (!Platforms.isXP()) {
					// With port 8080, Explorer opens \\localhost:8080\DavWWWRoot, the UNC form for
					// a WebDAV share.
					Runtime.getRuntime().exec(new String[]{"explorer.exe", "\\\\localhost:"+port+"\\DavWWWRoot"});
				} else {
					
					try {
						Desktop.getDesktop().browse(new URI("http://localhost:"+port));
					} catch (Exception e) {
						
						e.printStackTrace();
					}					
				}
				break;
			}
	
			
			case container_syncall: {
				BatchSync.enc();
				break;
			}
			case container_create: {
				CreateContainer.create(Launcher.frame());
				break;
			}
			case container_import: {
				Container ci = ImportContainer.imp(Launcher.frame());
				// A null result means nothing was imported, so the container list is not
				// refreshed.
				if (ci == null) break;
				Launcher.updateContainerUI();
				break;
			}
		
			default: {
				System.err.println("No action registered");
				break;
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Escapes only double quotes, for values placed inside quoted HTML attributes; other markup
	 * characters pass through, and a null argument throws NullPointerException.
	 */
	private static final String sani(String tmp) {
		return tmp.replace("\"", "&quot;");
	}
	
}
