/*
 * Shows a loading label only if the start view is still up 500 ms after it is created.
 * onCreateView posts showLoading with that delay. onDestroyView removes the pending callback so it
 * never touches a label from a destroyed view.
 */
package ru.valvaria.a2fa;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StartFragment extends BaseFragment {

    private TextView textLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        clearBackToolbarButton();

        textLoading = view.findViewById(R.id.textLoading);
        // 500ms задержка перед показом надписи Loading
        m_handler = new Handler();
        m_showLoading = this::showLoading;
        m_handler.postDelayed(m_showLoading, 500);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_handler.removeCallbacks(m_showLoading);
    }

    /**
     * Both are assigned in onCreateView, which must run before onDestroyView uses them to cancel
     * the delayed show.
     */
    private Runnable m_showLoading = null;
    private Handler m_handler = null;

    private void showLoading()
    {
        textLoading.setVisibility(View.VISIBLE);
    }
}
