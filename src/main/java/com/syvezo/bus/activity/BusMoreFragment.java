/*
 * A menu page of three buttons that open the bulletin, proposal and alarm-setting screens, with
 * one click handler that dispatches on the view id. The proposal screen opens only for a logged-in
 * user; otherwise a short toast is shown in its place.
 */
package com.syvezo.bus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syvezo.bus.R;
import com.syvezo.common.utils.Utils;
import com.syvezo.user.utils.UserManager;

public class BusMoreFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View content = inflater.inflate(R.layout.bus_more_fragment, container,
                false);

        View btnBulletin = content.findViewById(R.id.bus_bulletin_btn);
        btnBulletin.setOnClickListener(this);

        View btnProposal = content.findViewById(R.id.bus_proposal_btn);
        btnProposal.setOnClickListener(this);

        Button btnAlarm = (Button) content.findViewById(R.id.bus_alarm_btn);
        btnAlarm.setOnClickListener(this);

        return content;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bus_bulletin_btn) {
            startActivity(new Intent(getActivity(), BusBulletinActivity.class));
        } else if (id == R.id.bus_proposal_btn) {
            // Login is checked on each click, so logging in elsewhere takes effect without
            // recreating the fragment.
            if (UserManager.getInstance().isLogin()) {
                startActivity(new Intent(getActivity(), BusProposalActivity.class));
            } else {
                Utils.showShort(R.string.toast_bus_proposal_unlogin);
            }
        } else if (id == R.id.bus_alarm_btn) {
            startActivity(new Intent(getActivity(), BusAlarmSettingActivity.class));
        }
    }
}
