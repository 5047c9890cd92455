/*
 * Holds an app version code with three flags: whether to show an update popup, whether the update
 * is forced, and whether the version is outdated.
 */
package id.garderio.garderio.models;

public class Androidversion {

	public int version_code;
	public boolean need_to_popup_update;
	public boolean force_update;
	public boolean outdated_version;

	public Androidversion(int version_code, boolean need_to_popup_update, boolean force_update, boolean outdated_version) {
		this.version_code = version_code;
		this.need_to_popup_update = need_to_popup_update;
		this.force_update = force_update;
		this.outdated_version = outdated_version;
	}
}
