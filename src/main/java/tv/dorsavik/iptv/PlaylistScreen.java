/*
 * Builds the playlist-manager form of the SignInActivity screen: show, setupForm and gridFocus act
 * only when the intent's playlist_manager extra is true, while pairWebsite always appends its
 * device rows. show rebuilds a title, a scrollable three-column grid of cards and a hint. It
 * appends each card to a.focusables in grid order, and gridFocus later attaches D-pad handlers by
 * index in that list, so the two must agree. Account cards open a Connect/Edit/Delete dialog. Edit
 * sets the edit_provider_id extra and fills the activity's form fields, while show and the add
 * card remove that extra. Connect, and two of the three delete outcomes, restart the app in a new
 * task.
 */
package tv.dorsavik.iptv;

import app.ui.Account;
import app.ui.LibraryUtils;
import app.ui.PrefsHelper;
import app.ui.ScopedContext;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** Renders the playlist grid and account actions on the sign-in screen. */
public final class PlaylistScreen {

    /**
     * Rounds to whole pixels at the screen density; for example, 125 dp at density 1.5 is 187.5,
     * which becomes 188 px.
     */
    private static int dp(SignInActivity a, int value) {
        return Math.round(
                value * a.getResources()
                        .getDisplayMetrics()
                        .density
        );
    }

    /**
     * Acts only in playlist-manager mode and rebuilds the layout from scratch. Cards go into the
     * grid and focusables in the same order: profile, current account, add card, then other
     * accounts.
     */
    public static void show(
            final SignInActivity a,
            LinearLayout layout
    ) {

        if (!a.getIntent().getBooleanExtra(
                "playlist_manager",
                false
        )) return;

        // Drops any account id left by edit(), so once the grid is shown again the intent no
        // longer names an account being edited.
        a.getIntent().removeExtra("edit_provider_id");

        layout.removeAllViews();
        // Cleared together with the views so focusables indexes match the new grid.
        a.focusables.clear();

        final TextView title = text(a, "Your playlists", 23, 0xffffffff);

        title.setTypeface(null, Typeface.BOLD);

        layout.addView(title);

        final TextView subtitle = text(
                a,
                "Choose a playlist or add a new account",
                12,
                0xffb6c8dc
        );

        LinearLayout.LayoutParams subtitleParams =
                new LinearLayout.LayoutParams(-1, -2);

        subtitleParams.setMargins(
                0,
                dp(a, 7),
                0,
                dp(a, 18)
        );

        layout.addView(subtitle, subtitleParams);

        final ScrollView scroll = new ScrollView(a);
        final GridLayout grid = new GridLayout(a);

        // Each card takes 95 dp plus a 10 dp bottom margin, so the 210 dp scroll fits exactly two
        // rows of three; further accounts scroll.
        grid.setColumnCount(3);
        scroll.addView(grid);

        layout.addView(scroll, new LinearLayout.LayoutParams(
                -1,
                dp(a, 210)
        ));

        final TextView profile = card(a, "♙\n\nProfile");

        profile.setOnClickListener(v -> a.startActivity(
                new Intent(a, ProfileActivity.class)
        ));

        grid.addView(profile, cardSize(a));
        a.focusables.add(profile);

        String active = LibraryUtils.getProviderChoice(
                a,
                PrefsHelper.getActiveId(a)
        );

        // remove returns true only when active is in the list, and it takes that entry out, so the
        // loop below does not list it again. If active is absent, no current card is made and the
        // add card lands at index 1.
        ArrayList<String> accounts = AdditionalAccount.accounts(a);

        // The current account is listed right after the profile card.
        if (accounts.remove(active)) addAccount(a, grid, active, true);

        final TextView add = card(a, "+\n\nAdd a new\naccount");

        // Removing the edit id before showForm means the intent carries no account to edit when
        // the form opens.
        add.setOnClickListener(v -> {
            a.getIntent().removeExtra("edit_provider_id");
            a.showForm(false);
        });

        grid.addView(add, cardSize(a));
        a.focusables.add(add);

        // The remaining accounts follow the add card in list order, each with the "Playlist"
        // subtitle.
        for (String accountId : accounts)
            addAccount(a, grid, accountId, false);

        final TextView hint = text(
                a,
                "Select an account to connect, edit or delete",
                11,
                0xffa9bdd2
        );

        LinearLayout.LayoutParams hintParams =
                new LinearLayout.LayoutParams(-1, -2);

        hintParams.topMargin = dp(a, 15);

        layout.addView(hint, hintParams);
    }

    /**
     * Appends to the grid and focusables together, which keeps their indexes aligned.
     */
    private static void addAccount(
            final SignInActivity a,
            GridLayout grid,
            final String id,
            boolean current
    ) {

        // Both subtitles start with a newline, so the card reads: icon, blank line, name, then the
        // role on its own line.
        String name = AdditionalAccount.name(a, id);
        String subtitle = current ? "\nCurrent account" : "\nPlaylist";
        final TextView card = card(a, "▤\n\n" + name + subtitle);

        // id is captured per card, so each card's dialog acts on its own account.
        card.setOnClickListener(v -> options(a, id));
        grid.addView(card, cardSize(a));
        a.focusables.add(card);
    }

    private static GridLayout.LayoutParams cardSize(SignInActivity a) {
        // A new params object is made per card, because each added view keeps the params it was
        // given.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();

        // UNDEFINED lets GridLayout place the card in the next free cell, and FILL stretches it to
        // the row height.
        params.rowSpec = GridLayout.spec(
                GridLayout.UNDEFINED,
                GridLayout.FILL
        );

        // 125 dp wide plus a 10 dp right margin gives 135 dp per column, or 405 dp for a full row.
        params.width = dp(a, 125);
        params.height = dp(a, 95);
        params.rightMargin = dp(a, 10);
        params.bottomMargin = dp(a, 10);

        return params;
    }

    private static TextView text(
            SignInActivity a,
            String text,
            int size,
            int color
    ) {

        final TextView t = new TextView(a);

        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(color);

        return t;
    }

    private static TextView card(SignInActivity a, String text) {
        final TextView card = text(a, text, 14, 0xffffffff);

        card.setGravity(Gravity.CENTER);
        card.setFocusable(true);
        card.setClickable(true);
        card.setBackground(shape(a, false));
        // A new drawable is built on each focus change. A focused card gets the lighter fill and a
        // yellow 1 dp border.
        card.setOnFocusChangeListener((v, focused) -> {
            card.setBackground(shape(a, focused));
            card.setTextColor(0xffffffff);
        });

        return card;
    }

    private static GradientDrawable shape(
            SignInActivity a,
            boolean focused
    ) {

        GradientDrawable shape = new GradientDrawable();

        shape.setColor(focused ? 0xff30475d : 0xff1a2e49);

        shape.setStroke(
                dp(a, 1),
                focused ? 0xffffd600 : 0xff536d8a
        );

        shape.setCornerRadius(dp(a, 12));

        return shape;
    }

    private static void options(
            final SignInActivity a,
            final String id
    ) {

        // The item position drives the branch below: 0 is Connect, 1 is Edit, and any other value
        // is Delete.
        new CinemaDialog(a)
                .setTitle(AdditionalAccount.name(a, id))
                .setItems(
                        new String[]{
                                "Connect",
                                "Edit",
                                "Delete"
                        },
                        (dialog, which) -> {

                            if (which == 0) {
                                // A failed connect leaves the user on this screen with a toast.
                                // HomeActivity starts only after connect returns normally.
                                try {
                                    AdditionalAccount.connect(a, id);
                                } catch (Exception error) {
                                    Toast.makeText(
                                            a,
                                            "Could not connect the account.",
                                            Toast.LENGTH_LONG
                                    ).show();
                                    return;
                                }

                                // CLEAR_TASK with NEW_TASK discards the existing back stack, so
                                // Back from home does not return here; finish also closes this
                                // activity.
                                a.startActivity(
                                        new Intent(a, HomeActivity.class)
                                                .addFlags(
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                                )
                                );

                                a.finish();

                            } else if (which == 1) {
                                edit(a, id);
                            } else {
                                confirmDelete(a, id);
                            }
                        }
                )
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void edit(SignInActivity a, String id) {
        // Loads the stored account through a context scoped to id rather than to the active
        // account.
        Account account = Account.current(
                new ScopedContext(
                        a.getApplicationContext(),
                        id
                )
        );

        // The extra is set before showForm, so the form opens already tied to this account id.
        a.getIntent().putExtra("edit_provider_id", id);
        a.showForm(false);

        a.nameField.setText(AdditionalAccount.name(a, id));

        // Only the name is always filled. Server, user and password stay as the form left them
        // when no account is stored or the account is a demo.
        if (account != null && !account.demo) {
            a.serverField.setText((String) account.server);
            a.userField.setText((String) account.username);
            a.passwordField.setText((String) account.password);
        }
    }

    private static void confirmDelete(
            final SignInActivity a,
            final String id
    ) {

        // Cancel takes focus once the dialog is shown, so a single confirm press on a remote
        // cancels unless the user first moves to Delete.
        new CinemaDialog(a)
                .setTitle(
                        "Delete " + AdditionalAccount.name(a, id) + "?"
                )
                .setMessage(
                        "Remove this provider account? Profiles will be kept and "
                                + "switched to another account if one is available."
                )
                .setNegativeButton("Cancel", null)
                .setPositiveButton(
                        "Delete",
                        (dialog, which) -> {

                            // Any exception from the lookup, the removal or the activity start is
                            // reported with a toast, and no navigation happens.
                            try {
                                // Computed before remove, while the preferences still hold the
                                // choice as it was before deletion.
                                boolean active = id.equals(
                                        LibraryUtils.getProviderChoice(
                                                a,
                                                PrefsHelper.getActiveId(a)
                                        )
                                );

                                // When remove returns true, sign-in restarts in a fresh task. When
                                // it returns false, deleting the active account goes home in a
                                // fresh task, and deleting any other account reopens the provider
                                // menu in place.
                                boolean another = AdditionalAccount.remove(
                                        a,
                                        id
                                );

                                if (another) {

                                    a.startActivity(
                                            new Intent(a, SignInActivity.class)
                                                    .addFlags(
                                                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                                    )
                                    );

                                    a.finish();

                                } else if (active) {

                                    a.startActivity(
                                            new Intent(a, HomeActivity.class)
                                                    .addFlags(
                                                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                                    | Intent.FLAG_ACTIVITY_NEW_TASK
                                                    )
                                    );

                                    a.finish();

                                } else {
                                    a.showProviderMenu();
                                }

                            } catch (Exception error) {
                                Toast.makeText(
                                        a,
                                        "Could not delete the account.",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                )
                .show()
                .getButton(DialogInterface.BUTTON_NEGATIVE)
                .requestFocus();
    }

    public static void setupForm(SignInActivity a) {

        // Only in manager mode is the form relabelled: the name field becomes a server name and
        // the button reads Save.
        if (!a.getIntent().getBooleanExtra(
                "playlist_manager",
                false
        )) return;

        a.nameField.setHint("Server name");
        a.nameField.setContentDescription("Server name");
        a.signInButton.setText("Save");
    }

    public static void pairWebsite(
            SignInActivity a,
            LinearLayout panel
    ) {

        if (a.getIntent().getBooleanExtra(
                "playlist_manager",
                false
        )) {

            // Expects panel's parent to be a LinearLayout whose first child is a LinearLayout with
            // LinearLayout params; otherwise the casts throw ClassCastException. That first child
            // is widened to 450 dp.
            LinearLayout card =
                    (LinearLayout) ((LinearLayout) panel.getParent()).getChildAt(0);
            LinearLayout.LayoutParams cardParams =
                    (LinearLayout.LayoutParams) card.getLayoutParams();

            cardParams.width = dp(a, 450);
            card.setLayoutParams(cardParams);

            LinearLayout.LayoutParams panelParams =
                    (LinearLayout.LayoutParams) panel.getLayoutParams();

            panelParams.leftMargin = dp(a, 20);
            panel.setLayoutParams(panelParams);
            panel.setPadding(
                    dp(a, 15),
                    dp(a, 12),
                    dp(a, 15),
                    dp(a, 12)
            );

            GradientDrawable shape = new GradientDrawable();

            shape.setColor(0xe6112034);
            shape.setCornerRadius(dp(a, 14));
            panel.setBackground(shape);

            TextView manage = text(
                    a,
                    "Manage at tvportal.example/manage/",
                    11,
                    0xffb6c8dd
            );

            manage.setGravity(Gravity.CENTER);

            panel.addView(
                    manage,
                    new LinearLayout.LayoutParams(-1, dp(a, 25))
            );
        }

        // These rows are added in every mode, below any manager rows, in this order: device id,
        // key display, footer.
        TextView id = text(
                a,
                "Device ID: " + RemotePlaylist.id(a),
                12,
                0xffffffff
        );

        id.setGravity(Gravity.CENTER);

        panel.addView(
                id,
                new LinearLayout.LayoutParams(-1, dp(a, 25))
        );

        DeviceKeyDisplay.add(a, panel);

        TextView footer = text(
                a,
                "Manage at tvportal.example/manage/",
                11,
                0xff67b6ff
        );

        footer.setGravity(Gravity.CENTER);

        panel.addView(
                footer,
                new LinearLayout.LayoutParams(-1, dp(a, 25))
        );
    }

    // D-pad navigation over the three-column card grid; the last card is the add card.
    public static void gridFocus(final SignInActivity a) {
        Intent intent = a.getIntent();

        if (!intent.getBooleanExtra(
                "playlist_manager",
                false
        )) return;

        // Index of the last entry in focusables.
        final int add = a.focusables.size() - 1;

        // With fewer than two entries there is nothing to move between, so no handlers are set.
        if (add < 1) return;

        View addCard = (View) a.focusables.get(add);

        // Every entry except the last gets a handler that treats its index as a grid cell, with
        // row i/3 and column i%3.
        for (int i = 0; i < add; i++) {
            final int cell = i;

            ((View) a.focusables.get(i)).setOnKeyListener((v, code, event) -> {
                int nextCell = cell;
                boolean handled = true;

                if (code == KeyEvent.KEYCODE_DPAD_UP) {

                    // Up moves back a row only from the second row onward; on the top row, focus
                    // stays put.
                    if (nextCell >= 3) nextCell -= 3;

                } else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {

                    // Down moves a row only when the target is below add, so it never lands on the
                    // last entry. For example, with add = 4, cell 0 goes to 3, but cell 1 stays.
                    if (nextCell + 3 < add) nextCell += 3;

                } else if (code == KeyEvent.KEYCODE_DPAD_LEFT) {

                    // Left stops at the first column.
                    if (nextCell % 3 != 0) nextCell--;

                } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {

                    // Short-circuiting matters here. In the last column the increment is skipped
                    // and focus jumps to add. Elsewhere the cell moves right, and reaching add
                    // also ends there: with add = 4, cell 2 jumps to 4 and cell 3 steps to 4.
                    if (nextCell % 3 == 2 || ++nextCell == add)
                        nextCell = add;

                } else {
                    handled = false;
                }

                // Only key-down moves focus. All four arrows return handled on both down and up,
                // so the framework's own focus search never acts on them; other keys return false
                // and keep their default handling.
                if (handled
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && nextCell >= 0
                        && nextCell <= add) {

                    ((View) a.focusables.get(nextCell)).requestFocus();
                }

                return handled;
            });
        }

        // The last entry handles only Left. It jumps to index 2, or to add - 1 when fewer than
        // three entries precede it; with add = 1, focus goes to 0.
        addCard.setOnKeyListener((v, code, event) -> {

            if (code != KeyEvent.KEYCODE_DPAD_LEFT) return false;

            if (event.getAction() == KeyEvent.ACTION_DOWN)
                ((View) a.focusables.get(Math.min(2, add - 1))).requestFocus();

            return true;
        });
    }
}
