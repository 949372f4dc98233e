/*
 * Lists the gateways that GatewayManager reports as associated and opens GatewaySettingsFragment
 * for the one tapped, pushing it onto the back stack under the gateway's name. The list view is
 * built in code, and onViewCreated refills the shared gateways list each time the view is created.
 */
package com.quavofen.ecogenie.eng;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.gateway.manager.GatewayManager;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

import java.util.ArrayList;
import java.util.List;

public class GatewayListFragment extends Fragment {
    private ListView listView;
    private ArrayAdapter adapter;
    private List<NDGateway> gateways = new ArrayList<>();

    public GatewayListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container's context is used here, so this requires a non-null container.
        ListView listView = new ListView(container.getContext());
        listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is kept across view recreations and wraps the gateways list itself, so
        // clearing and refilling that list below changes what the adapter shows.
        if (adapter == null) {
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, gateways);
        }

        gateways.clear();
        gateways.addAll(GatewayManager.getInstance(getActivity()).getAssociatedNDGatewayList());
        listView = (ListView)view;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                GatewaySettingsFragment gatewaySettingsFragment = new GatewaySettingsFragment();
                // position indexes the same list the adapter shows, so the tapped row matches the
                // gateway passed on.
                gatewaySettingsFragment.setGateway(gateways.get(position));
                getActivity().getFragmentManager().beginTransaction().replace(R.id.settings_content, gatewaySettingsFragment)
                        .addToBackStack(gateways.get(position).getName())
                        .commit();
            }
        });
    }
}
