package com.belleren.capp.clone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belleren.capp.BaseFragment;
import com.belleren.capp.R;

public class MainFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (utils.isCloneEnabled()) {
            navController.navigateUp();
        }

        Button directChatButton = view.findViewById(R.id.direct_chat);
        Button statusButton = view.findViewById(R.id.status_btn);
        Button savedStatusButton = view.findViewById(R.id.saved_status);
        Button settingsButton = view.findViewById(R.id.settings_btn);

        directChatButton.setOnClickListener(v -> {
            navController.navigate(R.id.directChatFragment);
        });

        statusButton.setOnClickListener(v -> {
            navController.navigate(R.id.statusSaveFragment);
        });

        savedStatusButton.setOnClickListener(v -> {
            navController.navigate(R.id.statusSaveFragment);
        });

        settingsButton.setOnClickListener(v -> {
            navController.navigate(R.id.settingsFragment);
        });
    }

}
