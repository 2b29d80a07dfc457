/*
 * Holds one row's child views, which getView finds and its listeners later change.
 */
package com.beldario.appid1443.invitation;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class InvitationViewHolder {
    TextView name, text, type, code;
    ImageView image, icon, saveIcon;
    LinearLayout phone, enlarge, save, site, about, aboutTop;
}
