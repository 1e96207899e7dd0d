// Stand-ins for the consent SDK internals named by the bundled consent_sdk fragment (not served by any
// registry): the message base zzqm and builder base zzqj, providers, verifier holders and marker types,
// declared only as far as the fragment uses them.
package com.google.android.gms.internal.consent_sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps one default instance per class in a concurrent map, packs a default instance, info string
 * and field objects into a plain three-element array, and hands out fresh empty objects from zzs
 * and zzt. Most other types are empty, or hold one shared object each; the constructors of zzlb,
 * zzl and M1_2 ignore some or all of their arguments. zzav gives a new main-looper Handler on each
 * call, while zzax gives one shared single-thread Executor.
 */
abstract class zzqm {
    private static final Map<Class<?>, zzqm> defaultInstances = new ConcurrentHashMap<>();

    static void zzz(Class<?> type, zzqm defaultInstance) {
        defaultInstances.put(type, defaultInstance);
    }

    // The message info: default instance, info string and field objects.
    static Object zzw(zzqm defaultInstance, String info, Object[] objects) {
        return new Object[] {defaultInstance, info, objects};
    }

    static zzqq zzs() {
        return new zzqq();
    }

    static zzqr zzt() {
        return new zzqr();
    }

    protected abstract Object zzb(int op, Object arg0, Object arg1);
}

class zzqj {
    protected final zzqm defaultInstance;

    zzqj(zzqm defaultInstance) {
        this.defaultInstance = defaultInstance;
    }
}

final class zzlb extends zzqj implements zzrr {
    zzlb(Object marker) {
        super(zzlj.getDefaultInstance());
    }
}

interface zzrr {}
class zzqp {}
class zzqq {}
class zzqr {}
class zzqa {}
class zzte {}
class zzsn {}
class zzlh {}
class zzlf {}
class zzhl {}
class zzej {}

// Builder constructor markers.
class zzln {}
class zzly {}
class zzmd {}
class zzmw {}
class zzna {}
class zzno {}
class zznt {}
class zzog {}
class zzoj {}
class zzon {}

// Verifier holders.
final class h0_2 { static final zzqp a = new zzqp(); }
final class j0_2 { static final zzqp a = new zzqp(); }
final class k0_2 { static final zzqp a = new zzqp(); }
final class l0_2 { static final zzqp a = new zzqp(); }
final class m0 { static final zzqp a = new zzqp(); }
final class n0_2 { static final zzqp a = new zzqp(); }
final class o0_2 { static final zzqp a = new zzqp(); }
final class p0_2 { static final zzqp a = new zzqp(); }
final class r0_2 { static final zzqp a = new zzqp(); }
final class s0_2 { static final zzqp a = new zzqp(); }
final class t0_2 { static final zzqp a = new zzqp(); }
final class u0_2 { static final zzqp a = new zzqp(); }
final class v0_2 { static final zzqp a = new zzqp(); }
final class w0_2 { static final zzqp a = new zzqp(); }
final class x0_2 { static final zzqp a = new zzqp(); }
final class y0_2 { static final zzqp a = new zzqp(); }
final class z0_2 { static final zzqp a = new zzqp(); }
final class A0_2 { static final zzqp a = new zzqp(); }
final class B0_2 { static final zzqp a = new zzqp(); }
final class C0_2 { static final zzqp a = new zzqp(); }
final class D0_2 { static final zzqp a = new zzqp(); }
final class E0_2 { static final zzqp a = new zzqp(); }
final class F0_2 { static final zzqp a = new zzqp(); }

// Providers and the objects the factories zzm and zzx build from them.
interface zztk {
    Object zzb();
}

interface zzth extends zztk {}
interface zzq extends zztk {}
interface zzac extends zztk {}
class zzam {}
class zzad {}
class zzaq {}
class zzbq {}
class zze {}
class zzcr {}

final class zzl {
    zzl(Application application, zzam storage) {
    }
}

final class zzav {
    static Handler zza() {
        return new Handler(Looper.getMainLooper());
    }
}

final class zzax {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    static Executor zza() {
        return executor;
    }
}

final class M1_2 {
    M1_2(Application application, zzad consentInfo, Handler handler, Executor executor, zzaq store, zzbq loader,
         Object form, Object result, zze request, zzcr response) {
    }
}
