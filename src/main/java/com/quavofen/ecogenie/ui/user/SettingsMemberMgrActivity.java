/*
 * Shows the members of one service area, taken from the intent's serv_area_id extra, and lets the
 * signed-in user remove members or change each member's allow flag. LoadMembersTask refills the
 * shared members list that MemberAdapter reads. refreshOwnerView then moves the signed-in user out
 * of that list into a separate owner row. Swiping or long-pressing a row opens a delete item;
 * after confirmation it runs RemoveMemberTask. Tapping a row's switch asks for confirmation and
 * runs AllowMemberTask or DisallowMemberTask. Each task shows a cancelable spinner and changes the
 * members list on the main thread in onPostExecute.
 */
package com.quavofen.ecogenie.ui.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager;
import com.quavofen.nextenergy.R;
import com.quavofen.nextenergy.jsonparser.MemberJsonParser;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.account.session.UserAccountManager;
import app.ui.activity.base.AppCompatBaseActivity;
import app.util.DialogHelper;
import app.util.DimensionUtils;
import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.log.DialogUtil;
import app.log.UserApiClient;

public class SettingsMemberMgrActivity extends AppCompatBaseActivity implements SwipyRefreshLayout.OnRefreshListener {
    private Context context;
    private Toolbar toolbar;
    private SwipyRefreshLayout refreshLayout;
    private SwipeMenuListView memberList;
    private MemberAdapter adapter;
    private View memberLayout;
    private View ownerItem;
    private TextView ownerNameView;
    private TextView ownerEmailView;

    /**
     * Service area whose members are listed. It is 0 when the intent lacks the extra, and then no
     * load is ever started.
     */
    private long servAreaId;
    /**
     * Assigned in onCreate after initViews. It supplies the signed-in user's id and the
     * credentials that every task needs.
     */
    private UserAccountManager userSession = null;

    /**
     * One list shared by reference with MemberAdapter, so code changes it in place (clear, addAll,
     * remove) and never reassigns it. After refreshOwnerView it holds the loaded members minus the
     * signed-in user.
     */
    private List<MemberJsonParser.Member> members = new ArrayList<>(5);

    /**
     * Attaches the swipe delete menu, its confirm-then-remove handling, and long-press opening of
     * that menu to the member list.
     */
    private void setupListView() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            private void createDeleteItem(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(context);
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.listitem_delete_bg)));
                deleteItem.setWidth(DimensionUtils.dpToPx(60));
                deleteItem.setTitle(R.string.str_general_delete);
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(11);
                menu.addMenuItem(deleteItem);
            }

            @Override
            public void create(SwipeMenu menu) {
                // Row type 1, which MemberAdapter reports for every position, gets a single delete
                // item; type 0 rows get an empty menu.
                int type = menu.getViewType();
                switch (type) {
                    case 0:
                        break;
                    case 1:
                        createDeleteItem(menu);
                        break;
                    default:
                        break;
                }
            }
        };

        memberList.setMenuCreator(creator);
        memberList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, final SwipeMenu menu, int index) {
                AppLog.debug("onMenuItemClick(): " + position + "/" + menu.getViewType());
                // Index 0 is the only item created for type 1 rows, which is the delete item.
                if (menu.getViewType() == 1 && index == 0) {
                    DialogUtil.showConfirmDialog(
                            context,
                            "",
                            String.format(getString(R.string.str_settings_remove_member_list_confirm_msg), members.get(position).userName()),
                            getString(R.string.str_general_yes),
                            getString(R.string.str_general_cancel),
                            new DialogUtil.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    // The member is looked up when the user confirms, and the task
                                    // receives the Member object itself, which it later removes
                                    // from members by equality.
                                    new RemoveMemberTask(SettingsMemberMgrActivity.this).execute(members.get(position));
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
                return false;
            }
        });

        memberList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press opens the same delete menu a swipe would; returning true consumes the
                // press.
                memberList.smoothOpenMenu(position);
                return true;
            }
        });
    }


    /**
     * Rebuilds the owner row and member section from a freshly filled members list, so it must run
     * after each successful load. When the list is empty the member section is hidden. When no
     * member matches the signed-in id, the owner row keeps its previous visibility. It ends by
     * notifying the adapter so the list shows what remains.
     */
    private void refreshOwnerView() {
        if (members.size() != 0) {
            // The signed-in user is shown in the owner row and taken out of the list
            String owner = userSession.getUserId();
            int pos = 0;
            for (; pos < members.size(); pos++) {
                if (owner.equals(members.get(pos).userID())) {
                    ownerItem.setVisibility(View.VISIBLE);
                    View switchView = ownerItem.findViewById(R.id.switch_allow);
                    // INVISIBLE hides the switch but keeps its space in the layout, so the owner
                    // is not offered a change to their own permission.
                    switchView.setVisibility(View.INVISIBLE);
                    ownerNameView.setText(members.get(pos).userName());
                    ownerEmailView.setText(members.get(pos).email());
                    // The loop breaks right after this removal, so indexes are never advanced past
                    // a shifted element and at most one match is removed.
                    members.remove(pos);
                    break;
                }
            }

            memberLayout.setVisibility(View.VISIBLE);
        }
        else {
            memberLayout.setVisibility(View.INVISIBLE);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter is created over the still-empty members list, so until a load completes the list
     * shows the android.R.id.empty view.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
            toolbar.setNavigationIcon(R.drawable.btn_arrow_back_black);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsMemberMgrActivity.this.finish();
                }
            });
        }

        refreshLayout = this.findViewById(R.id.swipyrefreshlayout);
        refreshLayout.setOnRefreshListener(this);

        adapter = new MemberAdapter(this, members);
        memberList = findViewById(R.id.list);
        setupListView();
        memberList.setAdapter(adapter);
        memberLayout = findViewById(R.id.ll_member);
        ownerItem = findViewById(R.id.item_owner);
        ownerNameView = ownerItem.findViewById(R.id.textview_user);
        ownerEmailView = ownerItem.findViewById(R.id.textview_email);
        TextView emptyTextView = findViewById(android.R.id.empty);
        // Shown whenever the adapter reports zero rows, for example before loading finishes or
        // after the last member is removed.
        memberList.setEmptyView(emptyTextView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_mgr);
        context = SettingsMemberMgrActivity.this;
        // initViews runs before userSession is set. The adapter only reads userSession in getView,
        // and the list has no rows until a load completes.
        initViews();

        // A missing extra yields 0, which skips the load and leaves the screen empty.
        servAreaId = this.getIntent().getLongExtra("serv_area_id", 0);
        userSession = UserAccountManager.getInstance(this);

        if (servAreaId > 0) {
            loadMembers(servAreaId);
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (servAreaId > 0) {
            loadMembers(servAreaId);
        }
    }

    /**
     * Needs both a network connection and a registered remote connection. Without either, a
     * message is shown and the screen closes on OK. When the user is signed out it only stops the
     * refresh spinner and loads nothing.
     */
    private void loadMembers(long servAreaId) {
        if (ConnectivityUtil.isConnected(this) && RemoteConnectionManager.getInstance(this).isRemoteRegistered()) {
            if (userSession.isSignedIn()) {
                new LoadMembersTask(this).execute(servAreaId);
            }
            else {
                refreshLayout.setRefreshing(false);
            }
        }
        else {
            DialogUtil.showMessageDialog(this, "", getString(R.string.str_general_no_internet_capability),
                    new DialogUtil.OkListener() {
                        @Override
                        public void onOk() {
                            SettingsMemberMgrActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * Sets allow on the first member whose userID equals memberId. It changes nothing when no
     * member matches, for example for the signed-in user, who is no longer in members. It does not
     * notify the adapter.
     */
    private void updateMemberAllow(String memberId, boolean allow){
        for(MemberJsonParser.Member member : members){
            if(member.userID().equals(memberId)) {
                member.updateAllow(allow);
                break;
            }
        }
    }

    /**
     * Handles taps on one row's allow switch, keyed by its adapter position. A Switch has already
     * flipped its checked state when the click arrives, so checked is the requested new state.
     * Every path that does not go ahead flips it back.
     */
    private class AllowSwitchListener implements View.OnClickListener {
        private final int position;

        public AllowSwitchListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(final View view) {
            if (view.getId() == R.id.switch_allow) {
                final Switch switchView = (Switch) view;
                final boolean checked = switchView.isChecked();
                // Without a registered remote connection the change cannot be sent, so the toggle
                // is undone at once.
                if (!RemoteConnectionManager.getInstance(context).isRemoteRegistered()) {
                    DialogUtil.showMessageDialog(context, "", getString(R.string.str_general_no_internet_capability), null);
                    switchView.setChecked(!checked);
                    return;
                }
                // Only a state that differs from the stored flag asks for confirmation. For
                // example, stored false and now checked asks to allow; an equal state does
                // nothing.
                if(checked != members.get(position).allow()) {
                    try {
                        String message = String.format(getString(R.string.str_setting_member_permission), members.get(position).userName());
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (checked) {
                                    // Arguments are the service area id as a string, the member's
                                    // id and the signed-in user's id, in the order the tasks read
                                    // as params[0], [1] and [2].
                                    new AllowMemberTask(SettingsMemberMgrActivity.this).execute(String.valueOf(members.get(position).servAreaID()),
                                            members.get(position).userID(), userSession.getUserId());
                                }
                                else {
                                    new DisallowMemberTask(SettingsMemberMgrActivity.this).execute(String.valueOf(members.get(position).servAreaID()),
                                            members.get(position).userID(), userSession.getUserId());
                                }
                            }
                        };
                        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel returns the switch to its stored state without touching
                                // members.
                                switchView.setChecked(!checked);
                            }
                        };
                        Dialog choiceDialog = DialogHelper.createDialogWithButtons(SettingsMemberMgrActivity.this, message, -1, -1, okListener, cancelListener);
                        choiceDialog.show();
                    } catch (DialogHelper.DialogException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Renders each entry of the shared members list as a row with name, email and allow switch.
     * The list it wraps is the same object as the activity's members field, which getView reads
     * directly.
     */
    private class MemberAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<MemberJsonParser.Member> members;

        public MemberAdapter(Context context, List<MemberJsonParser.Member> members) {
            this.members = members;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public MemberJsonParser.Member getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when members are removed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports type 1, and that type is what gives each row the swipe delete
            // item.
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Child views are looked up once per new row, and recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_area_member, null);
                ImageView headPhotoView = convertView.findViewById(R.id.img_head_photo);
                holder.userNameView = convertView.findViewById(R.id.textview_user);
                holder.emailView = convertView.findViewById(R.id.textview_email);
                holder.allowSwitch = convertView.findViewById(R.id.switch_allow);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            MemberJsonParser.Member member = SettingsMemberMgrActivity.this.members.get(position);
            holder.userNameView.setText(member.userName());
            holder.emailView.setText(member.email());
            // A fresh listener is attached on every bind because a recycled row can show a
            // different position.
            holder.allowSwitch.setOnClickListener(new AllowSwitchListener(position));
            if (userSession.getUserId().equals(member.userID())) {
                holder.allowSwitch.setVisibility(View.INVISIBLE);
            }
            else {
                holder.allowSwitch.setVisibility(View.VISIBLE);
                // The checked state is reset from the model on every bind, so notifyDataSetChanged
                // redraws the switches from the members' allow values.
                holder.allowSwitch.setChecked(member.allow());
            }

            return convertView;
        }

        class ViewHolder {
            TextView userNameView;
            TextView emailView;
            Switch allowSwitch;
        }
    }

    /**
     * Sends the unlock request for one member off the main thread, then brings the local allow
     * flag in line with the result. Expects params in this order: service area id, member id,
     * signed-in user id.
     */
    private class AllowMemberTask extends AsyncTask<String, Void, Boolean> {

        private final ProgressDialog progressDialog;
        private UserApiClient memberService = null;
        private CognitoCredentialsProvider credentialsProvider = null;
        private String memberId;

        public AllowMemberTask(Context context) {
            // Back press cancels the task through the cancel listener; taps outside the dialog do
            // not.
            progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AllowMemberTask.this.cancel(true);
                }
            });
        }

        @Override
        protected Boolean doInBackground(String ...params) {

            // Stays false when credentials are missing or the call throws, and onPostExecute
            // treats false as failure.
            boolean result = false;

            if (params.length > 0) {
                try {
                    // Kept in a field so onPostExecute, on the main thread, knows which member to
                    // update.
                    memberId= params[1];
                    this.credentialsProvider = userSession.getCredentialsProvider();
                    if (credentialsProvider != null) {
                        memberService = new UserApiClient(credentialsProvider);
                        result = memberService.unlockUser(params[0], params[1], params[2]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.str_settings_synchronizing));
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // On success only the model changes, because the switch already shows the new state.
            // On failure the flag is forced back to false, and the list is redrawn after OK, which
            // resets the switch.
            if (result == true) {
               updateMemberAllow(memberId, true);
            }
            else {
                updateMemberAllow(memberId, false);
                DialogUtil.showMessageDialog(SettingsMemberMgrActivity.this,
                        "",
                        getString(R.string.str_settings_change_member_permission_fail),
                        new DialogUtil.OkListener() {
                            @Override
                            public void onOk() {
                                adapter.notifyDataSetChanged();
                            }
                        });
            }
        }

    }

    /**
     * Works like AllowMemberTask but calls lockUser. Success stores allow false; failure restores
     * true and redraws the list after the message.
     */
    private class DisallowMemberTask extends AsyncTask<String, Void, Boolean> {

        private final ProgressDialog progressDialog;
        private UserApiClient memberService = null;
        private CognitoCredentialsProvider credentialsProvider = null;
        private String memberId;

        public DisallowMemberTask(Context context) {
            progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DisallowMemberTask.this.cancel(true);
                }
            });
        }

        @Override
        protected Boolean doInBackground(String ...params) {

            boolean result = false;

            if (params.length > 0) {
                try {
                    memberId = params[1];
                    this.credentialsProvider = userSession.getCredentialsProvider();
                    if (credentialsProvider != null) {
                        memberService = new UserApiClient(credentialsProvider);
                        result = memberService.lockUser(params[0], params[1], params[2]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.str_settings_synchronizing));
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (result == true) {
                updateMemberAllow(memberId, false);
            }
            else {
                updateMemberAllow(memberId, true);
                DialogUtil.showMessageDialog(SettingsMemberMgrActivity.this,
                        "",
                        getString(R.string.str_settings_change_member_permission_fail),
                        new DialogUtil.OkListener() {
                            @Override
                            public void onOk() {
                                adapter.notifyDataSetChanged();
                            }
                        });
            }
        }

    }

    /**
     * Removes one member on the server and, on success, drops that same Member object from the
     * shared list.
     */
    private class RemoveMemberTask extends AsyncTask<MemberJsonParser.Member, Void, Boolean> {

        private final ProgressDialog progressDialog;
        private UserApiClient memberService = null;
        private CognitoCredentialsProvider credentialsProvider = null;
        private MemberJsonParser.Member member;

        public RemoveMemberTask(Context context) {
            progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    RemoveMemberTask.this.cancel(true);
                }
            });
        }

        @Override
        protected Boolean doInBackground(MemberJsonParser.Member... params) {

            boolean result = false;

            if (params.length > 0) {
                try {
                    member = params[0];
                    this.credentialsProvider = userSession.getCredentialsProvider();
                    if (credentialsProvider != null) {
                        memberService = new UserApiClient(credentialsProvider);
                        result = memberService.removeUser(params[0].servAreaID(), params[0].userID());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.str_settings_synchronizing));
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            if (result == true) {
                // List.remove(Object) matches by equals against the Member passed in from the
                // confirm dialog. The adapter is then notified so the row disappears.
                members.remove(member);
                adapter.notifyDataSetChanged();
                DialogUtil.showMessageDialog(SettingsMemberMgrActivity.this,
                        "",
                        getString(R.string.str_settings_remove_member_list_success),
                        null);
            }
            else{
                // On failure the local list is left unchanged.
                DialogUtil.showMessageDialog(SettingsMemberMgrActivity.this,
                        "",
                        getString(R.string.str_settings_remove_member_list_fail),
                        null);
            }
        }

    }

    /**
     * Fetches the member list for a service area id. On a 200 status it replaces the shared list's
     * contents and rebuilds the owner row.
     */
    private class LoadMembersTask extends AsyncTask<Long, Void, MemberJsonParser.MemberList> {

        private final ProgressDialog progressDialog;
        private UserApiClient memberService = null;
        private CognitoCredentialsProvider credentialsProvider = null;

        public LoadMembersTask(Context context) {
            progressDialog = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoadMembersTask.this.cancel(true);
                }
            });
        }

        @Override
        protected MemberJsonParser.MemberList doInBackground(Long ...params) {
            // Stays null when credentials are missing or the call throws, and that is reported as
            // a generic failure.
            MemberJsonParser.MemberList memberList = null;

            if (params.length > 0) {
                try {
                    this.credentialsProvider = userSession.getCredentialsProvider();
                    if (credentialsProvider != null) {
                        memberService = new UserApiClient(credentialsProvider);
                        memberList = memberService.listUsers(params[0]);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return memberList;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            else {
                SettingsMemberMgrActivity.this.finish();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.str_settings_synchronizing));
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(MemberJsonParser.MemberList memberList) {
            progressDialog.dismiss();
            // The spinner is stopped before the result is checked, so it ends on both success and
            // failure.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            if (memberList != null) {
                if (memberList.status() == 200) {
                    List<MemberJsonParser.Member> apiData = memberList.getData();
                    // Cleared and refilled in place rather than reassigned, because MemberAdapter
                    // holds this same list.
                    members.clear();
                    members.addAll(apiData);
                    refreshOwnerView();
                }
                else {
                    // The message appends the status and the server message. For example, a 403
                    // status gives the fail text, a newline, then "403:" followed by the message.
                    DialogUtil.showMessageDialog(SettingsMemberMgrActivity.this, getString(R.string.oops),
                            getString(R.string.str_settings_get_member_list_fail) + "\n" +memberList.status() + ":" + memberList.message(),
                            null);
                }
            }
            else {
                DialogUtil.showMessageDialog(SettingsMemberMgrActivity.this, getString(R.string.oops), getString(R.string.str_settings_get_member_list_fail), null);
            }
        }
    }

}
