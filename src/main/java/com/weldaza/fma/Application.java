package com.weldaza.fma;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.weldaza.fma.core.data.remote.model.Gym;
import com.weldaza.fma.feature.profile.domain.interactor.GetSelectedConnectUserProfile;
import com.weldaza.fma.util.UserIdProvider;

import java.util.Collections;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function0;

import org.koin.core.KoinApplication;
import org.koin.core.context.GlobalContext;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.registry.ScopeRegistry;

import owner.GetOwnerId;

import state.AppState;

import storage.Storage;

/**
 * The app's entry point: keeps the instance and starts Koin with the definitions the app injects.
 */
public class Application extends android.app.Application {
    private static Application instance;
    private RequestQueue requestQueue;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Module module = new Module();
        single(module, GetOwnerId.class, null, GetOwnerId::new);
        single(module, UserIdProvider.class, null, () -> AppState.getInstance(this));
        single(module, GetSelectedConnectUserProfile.class, null, GetSelectedConnectUserProfile::new);
        // Read at each call, so the id follows the gym that AppState holds now.
        single(module, Storage.class, QualifierKt.named("bma.gym_id.storage"),
                () -> (Storage<Integer>) () -> {
                    Gym gym = getInstance().getGym();
                    return gym == null ? null : gym.getId();
                });

        // A new Application (a new process, or a test) starts Koin afresh.
        GlobalContext.INSTANCE.stopKoin();
        GlobalContext.INSTANCE.startKoin(KoinApplication.Companion.init().modules(module));
    }

    /**
     * Koin's own single() is reified and cannot be called from Java, so the definition is built
     * here.
     */
    private static <T> void single(Module module, Class<T> type, Qualifier qualifier,
                                   Function0<? extends T> create) {
        module.indexPrimaryType(new SingleInstanceFactory<>(new BeanDefinition<T>(
                ScopeRegistry.Companion.getRootScopeQualifier(),
                JvmClassMappingKt.getKotlinClass(type), qualifier,
                (scope, parameters) -> create.invoke(), Kind.Singleton,
                Collections.emptyList())));
    }

    public AppState getDataRepository() {
        return AppState.getInstance(this);
    }

    /**
     * The one queue for the app's server requests.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public Gym getGym() {
        return getDataRepository().getGymInfo();
    }
}
