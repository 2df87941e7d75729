/*
 * A Runnable that performs one profile-screen command picked by an integer code, acting on a
 * ProfileActivity's fields and views. Code 0 builds a provider menu whose first entry re-enters
 * this class with code 5. Codes 1 and 4 save or delete through PrefsHelper, report errors in the
 * UI and then navigate. Code 6 scrolls the name field into view. Any code without a case opens the
 * provider screen suited to TV or mobile.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;

import app.details.DispatchTask;
import tv.dorsavik.iptv.MobileProviderActivity;
import tv.dorsavik.iptv.ProfileActivity;
import tv.dorsavik.iptv.ProviderActivity;
import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.Translation;

public final class ProfileMenuAction implements Runnable {
    public final int action;
    public final ProfileActivity activity;
    public ProfileMenuAction(ProfileActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override
    public void run() {
        switch (action) {
            case 0: {
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                labels.add("Connect a different provider");
                actions.add(new ProfileMenuAction(activity, 5));
                // Seeding the set with the active provider means profiles on the current provider,
                // or on one already listed, get no entry.
                HashSet<String> chosenLocations = new HashSet<>(); String current = LibraryUtils.getActiveProvider(activity); chosenLocations.add(current);
                for (KeyedEntry profile : PrefsHelper.loadProfiles(activity)) {
                    String location = LibraryUtils.getProviderChoice(activity, profile.id);
                    if (!chosenLocations.add(location)) continue;
                    Account account = Account.current(new ScopedContext(activity.getApplicationContext(), location));
                    // Provider locations with no signed-in account in their scoped context are
                    // left out of the menu.
                    if (account == null) continue;
                    labels.add("Use same provider as " + profile.name);
                    actions.add(new DispatchTask(activity, location, 19));
                }
                KeyedEntry active = PrefsHelper.getActiveProfile(activity);
                UiHelper.showMenu(activity, active.name + " \u00b7 Provider", "Profiles can share a connection or use different providers.", labels.toArray(new String[0]), actions.toArray(new Runnable[0])); break;
            }
            case 1: {
                try {
                    // A null editingProfile means the editor is creating a profile, and the new
                    // profile is selected right away. Otherwise the existing one is updated and
                    // the list is shown again.
                    if (activity.editingProfile == null) {
                        KeyedEntry profile = PrefsHelper.createProfile(activity, activity.nameInput.getText().toString(), activity.avatarIndex);
                        activity.selectProfile(profile.id);
                    } else {
                        PrefsHelper.updateProfile(activity, activity.editingProfile.id, activity.nameInput.getText().toString(), activity.avatarIndex);
                        activity.showProfiles();
                    }
                } catch (IllegalArgumentException | IllegalStateException error) { Translation.setText(activity.errorView, error.getMessage()); }
                break;
            }
            case 2: activity.showProfiles();
                break;
            case 3: activity.showDeleteConfirm();
                break;
            case 4: {
                try {
                    // Computed before the delete, so the comparison uses the active id as it stood
                    // before removal. Deleting the active profile sends the user home instead of
                    // back to the list.
                    boolean deletingActiveProfile = activity.editingProfile.id.equals(PrefsHelper.getActiveId(activity));
                    PrefsHelper.deleteProfile(activity, activity.editingProfile.id);
                    Toast.makeText(activity, "Profile deleted", Toast.LENGTH_SHORT).show();
                    if (deletingActiveProfile) activity.launchHome(); else activity.showProfiles();
                } catch (IllegalArgumentException | IllegalStateException error) {
                    Toast.makeText(activity, "Could not delete this profile. Please try again.", Toast.LENGTH_LONG).show();
                    activity.showProfiles();
                }
                break;
            }
            case 5: {
                activity.startActivity(new Intent(activity, SignInActivity.class).putExtra("separate_provider", true));
                break;
            }
            case 6: if (activity.editing && activity.nameInput != null && activity.root != null) {
                    int[] inputLocation = new int[2];
                    int[] scrollLocation = new int[2];
                    activity.nameInput.getLocationOnScreen(inputLocation);
                    activity.root.getLocationOnScreen(scrollLocation);
                    // The viewport is the screen y of root's bottom edge less its bottom padding.
                    // The overlap is how far the input's bottom plus a 16dp margin extends past
                    // it. For example, a viewport of 850, an input at 800 of height 60 and a
                    // margin of 48px give 58, which is scrolled.
                    int viewport = scrollLocation[1] + activity.root.getHeight() - activity.root.getPaddingBottom();
                    int overlap = inputLocation[1] + activity.nameInput.getHeight() + DisplayUtil.dpToPx(activity, 16) - viewport;
                    if (overlap > 0) activity.root.scrollBy(0, overlap);
                }
                break;
            case 7:
                activity.showEditor(null);
                break;
            case 8:
                // Toggles pick mode and redraws the list so it reflects the new mode.
                activity.picking = !activity.picking;
                activity.showProfiles();
                break;
            default:
                activity.startActivity(new Intent(activity, LibraryUtils.isTelevision(activity) ? ProviderActivity.class : MobileProviderActivity.class));
                break;
        }
    }
}
