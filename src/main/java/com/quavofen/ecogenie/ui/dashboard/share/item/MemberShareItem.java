/*
 * setMember fills the base fields with the member's username as name and email as subtitle. The
 * member's own serviceAreaId and userId are exposed through the getters. Before setMember runs,
 * getServiceAreaId returns 0 and getMemberId returns an empty string.
 */
package com.quavofen.ecogenie.ui.dashboard.share.item;

import android.content.Context;

import app.parser.member.MemberListParser;

/**
 * Member row, always with the DELETE action. The member's picture becomes the row's picture.
 */
public class MemberShareItem extends ShareItem {
    private MemberListParser.MemberList.Member member;

    public MemberShareItem(Context context) {
        super(context);
    }

    public void setMember(MemberListParser.MemberList.Member member) {
        this.member = member;
        setAction(ItemAction.DELETE);
        setName(this.member.username);
        setSubtitle(this.member.email);
        setPicture(this.member.picture);
    }

    @Override
    public int getServiceAreaId() {
        return member != null ? member.serviceAreaId : 0;
    }

    public String getMemberId() {
        return member != null ? member.userId : "";
    }
}
