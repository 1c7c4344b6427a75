/*
 * Riding navigation overlay that inflates its layout, registers each child view and routes button,
 * setting, bottom-bar and zoom input to either the bound navigator or the injected layer root. It
 * needs both bindings: onLayerRootInjected supplies the root that owns mode and follow state, and
 * onViewBound registers a navigator observer on the main looper. The view stays hidden until
 * navigation starts, then sends the last mode back to the root. Each mode or follow change the
 * root reports moves the map camera center, swaps the follow groups and notifies navModeObservers.
 */
package com.tencent.navix.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.navix.api.Navigator;
import com.tencent.navix.api.layer.NavigatorLayerRoot;
import com.tencent.navix.api.model.NavDayNightMode;
import com.tencent.navix.api.model.NavMode;
import com.tencent.navix.api.model.NavNonMotorDataInfo;
import com.tencent.navix.api.model.NavRerouteReqParam;
import com.tencent.navix.api.model.NavTTSMode;
import com.tencent.navix.core.view.LayerRootHolder;
import com.tencent.navix.core.view.LayerViewBinder;
import com.tencent.navix.internal.SimpleNavigatorObserver;
import com.tencent.navix.publish.R;
import com.tencent.navix.ui.api.NavigatorLayerViewApi;
import com.tencent.navix.ui.api.config.NavMapVisionConfig;
import com.tencent.navix.ui.api.config.UIComponentConfig;
import com.tencent.navix.ui.api.config.ViewMarginConfig;
import com.tencent.navix.ui.internal.EnableableView;
import com.tencent.navix.ui.internal.NavBottomView;
import com.tencent.navix.ui.internal.NavContinueNavView;
import com.tencent.navix.ui.internal.NavDataInfoListener;
import com.tencent.navix.ui.internal.NavInfoView;
import com.tencent.navix.ui.internal.NavModeListener;
import com.tencent.navix.ui.internal.NavPreviewButtonView;
import com.tencent.navix.ui.internal.NavRerouteButtonView;
import com.tencent.navix.ui.internal.NavSeekZoomController;
import com.tencent.navix.ui.internal.NavSettingView;
import com.tencent.navix.ui.internal.NavSpeedView;
import com.tencent.navix.ui.internal.UIComponentIds;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;

/**
 * NonMotorLayerView是骑行的图层视图，包含骑行所使用的基础UI组件，比如导航信息、速度、缩放控制、全览与重新算路按钮等。<br>
 * 与其它图层视图一样，NonMotorLayerView拥有UI组件配置功能，并且与视图的生命周期进行了绑定。<br>
 */
public class NonMotorLayerView<T extends Navigator> extends NavigatorLayerView<T> implements LayerViewBinder<T>, NavigatorLayerViewApi<T> {
    /**
     * Updated only by navModeChangeCallback, so the mode last reported by the layer root is the
     * one reapplied at the next navigation start.
     */
    private NavMode currentNavMode = NavMode.MODE_3D_TOWARDS_UP;

    /**
     * Set in onViewBound and cleared in onViewUnBound; the reroute and exit actions call through
     * it.
     */
    private Navigator navigator;

    /**
     * Read each time a mode change is applied for that mode's camera center proportions, so
     * replacing it affects only later changes.
     */
    private NavMapVisionConfig mapVisionConfig = NavMapVisionConfig.builder().build();
    private UIComponentConfig uiComponentConfig = UIComponentConfig.builder().build();

    private ViewGroup topInfoGroup;
    private NavInfoView navInfoView;
    private NavBottomView navBottomView;
    private NavSpeedView navSpeedView;
    private NavSeekZoomController zoomController;

    private View noneFollowedGroup;
    private View followedGroup;
    private NavPreviewButtonView previewView;
    private NavRerouteButtonView rerouteButtonView;
    private NavContinueNavView continueNavView;

    private NavSettingView settingView;

    /**
     * Injected through onLayerRootInjected; mode and follow requests are dropped while it is null.
     */
    private NavigatorLayerRoot<T> layerRoot;

    /**
     * Extra top margin for topInfoGroup; 0 or less means none is applied.
     */
    private int topInfoGroupMarginTop = 0;

    public NonMotorLayerView(Context context) {
        super(context);
        init();
    }

    public NonMotorLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NonMotorLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates with this view as parent, so the findViewById calls below resolve children of
        // the riding layout.
        LayoutInflater.from(getContext()).inflate(R.layout.navix_ui_navigation_non_motor, this);

        topInfoGroup = findViewById(R.id.navix_ui_top_info_group);
        registerView(topInfoGroup);

        navInfoView = findViewById(R.id.navix_ui_info);
        registerView(navInfoView);

        navBottomView = findViewById(R.id.navix_ui_bottom_view);
        registerView(navBottomView);
        navBottomView.setActionCallback(bottomAction);

        navSpeedView = findViewById(R.id.navix_ui_speed_view);
        registerView(navSpeedView);

        followedGroup = findViewById(R.id.navix_ui_followed_group);
        registerView(followedGroup);

        noneFollowedGroup = findViewById(R.id.navix_ui_none_followed_group);
        registerView(noneFollowedGroup);

        previewView = findViewById(R.id.navix_ui_preview);
        registerView(previewView);
        previewView.setOnClickListener(onClickListener);

        rerouteButtonView = findViewById(R.id.navix_ui_reroute);
        registerView(rerouteButtonView);
        rerouteButtonView.setOnClickListener(onClickListener);

        continueNavView = findViewById(R.id.navix_ui_continue_nav);
        registerView(continueNavView);
        continueNavView.setOnClickListener(onClickListener);

        zoomController = findViewById(R.id.navix_ui_zoom_controller);
        registerView(zoomController);
        zoomController.setOnZoomChangeListener(zoomChangeListener);

        settingView = findViewById(R.id.navix_ui_setting_view);
        registerView(settingView);
        settingView.setSettingCallback(settingListener);
        // Day/night and TTS items are hidden, matching the empty setting callbacks for those two.
        settingView.setItemVisible(NavSettingView.ITEM_DAY_NIGHT_MODE, false);
        settingView.setItemVisible(NavSettingView.ITEM_TTS_MODE, false);

        // Stays hidden until the navigator reports that navigation started.
        setVisibility(GONE);
    }

    private final View.OnClickListener onClickListener = view -> {
        // Preview toggles: from overview it returns to the settings view's preferred mode, and
        // from any other mode it switches to overview. None of the three buttons touch the UI
        // directly; it updates when navModeChangeCallback fires.
        if (view.getId() == R.id.navix_ui_preview) {
            if (currentNavMode == NavMode.MODE_OVERVIEW) {
                setNavMode(settingView.getPreferredNavMode());
            } else {
                setNavMode(NavMode.MODE_OVERVIEW);
            }
        } else if (view.getId() == R.id.navix_ui_continue_nav) {
            setNavFollowed(true);
        } else if (view.getId() == R.id.navix_ui_reroute) {
            // Requests a new route from the bound navigator using a parameter built with the
            // RefreshParamBuilder variant.
            navigator.reroute(NavRerouteReqParam.newBuilder(NavRerouteReqParam.RefreshParamBuilder.class).build());
        }
    };

    /**
     * Registered on the main looper in onViewBound, so these callbacks can change this view's
     * visibility directly.
     */
    private final SimpleNavigatorObserver simpleNavigatorRideObserver = new SimpleNavigatorObserver() {

        private static void notifyNavDataInfo(
                final NavNonMotorDataInfo info, final NavDataInfoListener listener
        ) {
            listener.onNavDataInfoUpdate(info);
        }

        @Override
        public void onDidStartNavigation() {
            super.onDidStartNavigation();
            navigationStartAction();
        }

        @Override
        public void onDidStopNavigation() {
            super.onDidStopNavigation();
            setVisibility(GONE);
        }

        @Override
        public void onNavDataInfoUpdate(NavNonMotorDataInfo info) {
            // Hands the riding data to each NavDataInfoListener held by navEventObservers through
            // notifyNavDataInfo.
            navEventObservers.dispatch(NavDataInfoListener.class, listener -> notifyNavDataInfo(info, listener));
        }
    };

    private void navigationStartAction() {
        setVisibility(VISIBLE);
        // Sends the remembered mode back to the layer root at every start; whatever the root
        // reports returns through navModeChangeCallback.
        setNavMode(currentNavMode);
    }

    private void resetTopInfoGroupMargin() {
        // Zero or negative leaves the margin the layout or an earlier config set. For example, 40
        // followed by 0 keeps 40.
        if (topInfoGroupMarginTop <= 0) {
            return;
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) topInfoGroup.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.topMargin = topInfoGroupMarginTop;
            topInfoGroup.setLayoutParams(layoutParams);
        }
    }

    private void setNavFollowed(boolean followed) {
        // Follow requests made before a layer root is injected are dropped.
        if (layerRoot == null) {
            return;
        }
        layerRoot.setFollowed(followed);
    }

    private void setNavMode(NavMode navMode) {
        if (layerRoot == null) {
            return;
        }
        layerRoot.setNavMode(navMode);
    }

    private final NavSettingView.SettingCallback settingListener = new NavSettingView.SettingCallback() {
        @Override
        public void onDayNightModeChanged(NavDayNightMode navDayNightMode) {

        }

        @Override
        public void onNavModeChanged(NavMode navMode) {
            setNavMode(navMode);
        }

        @Override
        public void onTTSModeChanged(NavTTSMode navTTSMode) {

        }

        @Override
        public void onClose() {
            //导航设置项关闭
            settingView.setVisibility(GONE);
        }
    };
    private final NavBottomView.ActionCallback bottomAction = new NavBottomView.ActionCallback() {
        @Override
        public void onRoutePlanStrategyChanged(String routePlanStrategy) {
        }

        @Override
        public void onExitClick() {
            // Only asks the navigator to stop; the view hides itself when onDidStopNavigation
            // arrives.
            navigator.stopNavigation();
        }

        @Override
        public void onSettingClick() {
            settingView.setVisibility(VISIBLE);
        }
    };

    private final NavigatorLayerRoot.NavModeChangeCallback navModeChangeCallback = new NavigatorLayerRoot.NavModeChangeCallback() {
        @Override
        public void onNavModeChange(final NavMode navMode, final boolean followed) {
            // Stored at once on the calling thread, while the view updates are posted to run later
            // on the UI thread.
            currentNavMode = navMode;
            post(() -> {
                // Moves the camera center to the proportion pair configured for the new mode.
                mapPrivateApi.setCameraCenterProportion(
                        mapVisionConfig.getProportions().get(navMode).first,
                        mapVisionConfig.getProportions().get(navMode).second,
                        true
                );
                // 导航跟随状态UI部分
                if (followed) {
                    // Exactly one of the two groups is visible: followedGroup while following,
                    // noneFollowedGroup otherwise.
                    noneFollowedGroup.setVisibility(GONE);
                    followedGroup.setVisibility(VISIBLE);
                } else {
                    noneFollowedGroup.setVisibility(VISIBLE);
                    followedGroup.setVisibility(GONE);
                }

                // 通知观察者导航状态变化
                for (NavModeListener observer : navModeObservers) {
                    observer.onNavModeChange(navMode, followed);
                }
            });
        }
    };

    @Override
    public void setNavMapVisionConfig(NavMapVisionConfig navMapVisionConfig) {
        this.mapVisionConfig = navMapVisionConfig;
    }

    @Override
    public NavMapVisionConfig getNavMapVisionConfig() {
        return mapVisionConfig;
    }

    @Override
    public void setUIComponentConfig(UIComponentConfig uiComponentConfig) {
        // The config is stored before the loop, so it is replaced even if a component below
        // throws.
        this.uiComponentConfig = uiComponentConfig;
        for (UIComponentConfig.UIComponent key : uiComponentConfig.getConfig().keySet()) {
            int viewId = UIComponentIds.getViewId(key);
            // Components that map to no view id, 0 or less, are skipped.
            if (viewId <= 0) {
                continue;
            }
            View target = this.findViewById(viewId);
            // A view that is missing or does not implement EnableableView throws, since a null
            // result also fails instanceof.
            if(target instanceof EnableableView){
                ((EnableableView)target).enable(uiComponentConfig.getConfig().get(key));
            } else {
                throw new RuntimeException("setComponentVisible " + viewId + " NOT implemented");
            }
        }
    }

    @Override
    public UIComponentConfig getUIComponentConfig() {
        return uiComponentConfig;
    }

    @Override
    public void setViewMarginConfig(ViewMarginConfig config) {
        // Applied at once and remembered; see resetTopInfoGroupMargin for values of 0 or less.
        this.topInfoGroupMarginTop = config.getExtraMarginTop();
        resetTopInfoGroupMargin();
    }

    @Override
    public void onLayerRootInjected(LayerRootHolder<T> holder) {
        // Moves the callback only when the holder changes, so injecting the same root twice
        // registers it once, and a null holder just detaches it from the old root.
        if (layerRoot != holder) {
            if (layerRoot != null) layerRoot.removeNavModeChangeCallback(navModeChangeCallback);
            if (holder != null) holder.addNavModeChangeCallback(navModeChangeCallback);
        }
        layerRoot = holder;
    }

    @Override
    public void onViewBound(T navigator) {
        this.navigator = navigator;
        this.navigator.registerObserver(simpleNavigatorRideObserver, Looper.getMainLooper());
    }

    @Override
    public void onViewUnBound() {
        // Expects a prior onViewBound; navigator is null afterwards.
        navigator.unregisterObserver(simpleNavigatorRideObserver);
        navigator = null;
    }

    private final NavSeekZoomController.OnZoomChangeListener zoomChangeListener = zoomValue -> {
        // zoomValue is a step added to the current zoom, so zoom 15 with step 1 moves to 16. The
        // step is ignored when there is no map API or camera position.
        if (mapPrivateApi == null) {
            return;
        }
        CameraPosition cameraPosition = mapPrivateApi.getCameraPosition();
        if (cameraPosition != null) {
            mapPrivateApi.moveCamera(CameraUpdateFactory.zoomTo(cameraPosition.zoom + zoomValue));
        }
    };
}
