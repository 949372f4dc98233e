/*
 * View model that exposes a live count of invitations whose status is the unread need-reply state,
 * queried through the repository inherited from the base view model.
 */
package app.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;

import app.model.Invitation;

public class UnreadReplyViewModel extends BaseViewModel {
    
    public UnreadReplyViewModel(Application application) {
        super(application);
    }
    
    public LiveData<Integer> getUnreadReplyCount() {
        return getRepository().observeInvitationCount(
                new Invitation.InvitationStatus[]{Invitation.InvitationStatus.NEED_REPLY_NOT_READ});
    }
}
