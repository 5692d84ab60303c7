package ly.img.android.sdk.models.state.manager;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.sdk.utils.ThreadUtils;

/**
 * Owns the state models of one editor and delivers their events. The host creates one for its
 * Activity context; views find it from their context with {@link #findInContext(Context)}.
 * <p>
 * An event {@code X.Event.NAME} is delivered to every registered method whose {@link OnEvent}
 * lists {@code "X_NAME"}, and to every {@link OnStateEvent} method for the class of the sender.
 * The int channel ({@link Callback}) gets the ordinal of each event, plus the ids of
 * {@link StateObservable#ID_REVERTED} and {@link StateObservable#ID_INVALIDATED}.
 */
public class StateHandler {

    /**
     * The handlers of the contexts they were made for; a context that is gone drops its entry.
     */
    private static final Map<Context, StateHandler> HANDLERS = new WeakHashMap<>();

    /**
     * Event methods of each listener class, found once per class.
     */
    private static final Map<Class<?>, List<MethodInfo>> METHOD_CACHE = new ConcurrentHashMap<>();

    /**
     * Deliveries marked WorkThreadEventCall are posted to this worker group.
     */
    private static final String WORKER_GROUP = "StateHandlerEvents";

    private final Map<Class<? extends StateObservable>, StateObservable> stateModels = new HashMap<>();

    /**
     * Registered listeners and their methods, all guarded by {@link #registrations}.
     */
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, List<EventMethod>> eventMethods = new HashMap<>();
    private final Map<Class<?>, List<EventMethod>> stateEventMethods = new HashMap<>();

    private final CopyOnWriteArrayList<Callback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * While released (count above zero) the int channel is held back and sent on the last resume.
     */
    private int releaseCount = 0;
    /**
     * Keyed by sender identity and id; insertion order is send order and a repeated change is kept
     * once.
     */
    private final Set<PendingChange> pendingChanges = new LinkedHashSet<>();

    /**
     * Creates the handler of the given context.
     *
     * @param context the Activity context the editor views are made with
     */
    public StateHandler(Context context) {
        synchronized (HANDLERS) {
            // Keys are compared with equals, which for a plain Context is identity.
            HANDLERS.put(context, this);
        }
    }

    /**
     * Finds the handler made for this context, or for a context this one wraps.
     *
     * @throws StateHandlerNotFoundException if there is none
     */
    public static StateHandler findInContext(Context context) throws StateHandlerNotFoundException {
        Context current = context;
        while (current != null) {
            StateHandler stateHandler;
            synchronized (HANDLERS) {
                stateHandler = HANDLERS.get(current);
            }
            if (stateHandler != null) {
                return stateHandler;
            }
            Context base = (current instanceof ContextWrapper) ? ((ContextWrapper) current).getBaseContext() : null;
            // A wrapper with no base (null) or that wraps itself ends the walk instead of looping
            // forever.
            current = (base != current) ? base : null;
        }
        throw new StateHandlerNotFoundException("No StateHandler was created for " + context);
    }

    /**
     * Returns the model of the given class. The first call creates it with its no-arg constructor,
     * attaches it to this handler and registers its event methods.
     */
    @SuppressWarnings("unchecked")
    public <T extends StateObservable> T getStateModel(Class<T> modelClass) {
        synchronized (stateModels) {
            StateObservable model = stateModels.get(modelClass);
            if (model == null) {
                model = createModel(modelClass);
                // Stored before attaching and registering, so a getStateModel call for this class
                // from attachHandler or from a method run during registration gets this instance;
                // the lock is reentrant on this thread.
                stateModels.put(modelClass, model);
                model.attachHandler(this);
                if (model instanceof Settings) {
                    // The values the model has once attached are what revertState goes back to.
                    ((Settings) model).saveState();
                }
                registerEventListener(model);
            }
            return (T) model;
        }
    }

    private static StateObservable createModel(Class<? extends StateObservable> modelClass) {
        try {
            Constructor<? extends StateObservable> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(modelClass.getName() + " has no no-arg constructor", e);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(modelClass.getName() + " can't be created", e);
        } catch (InvocationTargetException e) {
            // A constructor exception reaches the caller unwrapped.
            throw rethrow(e.getCause());
        }
    }

    /**
     * Registers the {@link OnEvent} and {@link OnStateEvent} methods of the object, including those
     * declared in its superclasses. Registering an object twice has no effect. The object is held
     * weakly.
     */
    public void registerEventListener(Object listener) {
        if (listener == null) {
            return;
        }
        // Reflection runs outside the lock; its result is cached per class.
        List<MethodInfo> methods = findEventMethods(listener.getClass());
        synchronized (registrations) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                Object registered = registration.get();
                // Compared by identity, so an equal but distinct object gets its own registration.
                if (registered == listener) {
                    return;
                } else if (registered == null) {
                    // Registrations whose object was collected are cleaned up while scanning.
                    iterator.remove();
                    removeMethods(registration);
                }
            }
            Registration registration = new Registration(listener);
            registrations.add(registration);
            for (MethodInfo info : methods) {
                EventMethod eventMethod = new EventMethod(registration, info);
                for (String event : info.events) {
                    addMethod(eventMethods, event, eventMethod);
                }
                if (info.stateClass != null) {
                    addMethod(stateEventMethods, info.stateClass, eventMethod);
                }
            }
        }
    }

    /**
     * Removes the event methods of the object. Deliveries already posted to another thread are
     * dropped as well. Unregistering an unknown object has no effect.
     */
    public void unregisterEventListener(Object listener) {
        synchronized (registrations) {
            Iterator<Registration> iterator = registrations.iterator();
            while (iterator.hasNext()) {
                Registration registration = iterator.next();
                Object registered = registration.get();
                // Entries whose object was collected are removed too; a null listener removes only
                // those.
                if (registered == listener || registered == null) {
                    iterator.remove();
                    removeMethods(registration);
                }
            }
        }
    }

    private static <K> void addMethod(Map<K, List<EventMethod>> map, K key, EventMethod eventMethod) {
        List<EventMethod> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(eventMethod);
    }

    private void removeMethods(Registration registration) {
        // Cleared first so deliveries already posted to another thread skip the call in invoke.
        registration.active = false;
        removeMethods(eventMethods, registration);
        removeMethods(stateEventMethods, registration);
    }

    private static void removeMethods(Map<?, List<EventMethod>> map, Registration registration) {
        Iterator<List<EventMethod>> lists = map.values().iterator();
        while (lists.hasNext()) {
            List<EventMethod> list = lists.next();
            Iterator<EventMethod> methods = list.iterator();
            while (methods.hasNext()) {
                if (methods.next().registration == registration) {
                    methods.remove();
                }
            }
            // Empty lists are dropped, so the maps only keep keys that have methods.
            if (list.isEmpty()) {
                lists.remove();
            }
        }
    }

    /**
     * Calls every method registered for the event. Methods run on the caller's thread unless they
     * are marked with {@link MainThreadEventCall} or {@link WorkThreadEventCall}.
     */
    void dispatchEvent(StateObservable sender, Enum<?> event) {
        String name = eventName(event);
        // Targets are copied under the lock and called outside it, so a method may register or
        // unregister listeners during delivery without changing this loop.
        List<EventMethod> targets = new ArrayList<>();
        synchronized (registrations) {
            List<EventMethod> methods = eventMethods.get(name);
            if (methods != null) {
                targets.addAll(methods);
            }
            // A method marked with both OnEvent and OnStateEvent that both match is called twice
            // for one event.
            for (Map.Entry<Class<?>, List<EventMethod>> entry : stateEventMethods.entrySet()) {
                if (entry.getKey().isInstance(sender)) {
                    targets.addAll(entry.getValue());
                }
            }
        }
        for (EventMethod eventMethod : targets) {
            eventMethod.deliver(this, sender);
        }
    }

    /**
     * @return the key listeners name the event with, e.g. "EditorShowState_IS_READY"
     */
    static String eventName(Enum<?> event) {
        Class<?> enumClass = event.getDeclaringClass();
        Class<?> owner = enumClass.getEnclosingClass();
        // An enum nested in class X gives "X_NAME"; a top-level enum uses its own simple name.
        return (owner != null ? owner.getSimpleName() : enumClass.getSimpleName()) + "_" + event.name();
    }

    /**
     * Adds a listener of the int channel of every model of this handler. Adding one twice has no
     * effect. Callbacks are told apart by identity (an Operator is a set, equal to any set with
     * the same content).
     */
    public void registerCallback(Callback callback) {
        // The lock makes check and add one step; the copy-on-write list lets notifyCallbacks
        // iterate without it.
        synchronized (callbacks) {
            if (indexOfCallback(callback) < 0) {
                callbacks.add(callback);
            }
        }
    }

    public void unregisterCallback(Callback callback) {
        synchronized (callbacks) {
            int index = indexOfCallback(callback);
            if (index >= 0) {
                callbacks.remove(index);
            }
        }
    }

    private int indexOfCallback(Callback callback) {
        for (int i = 0; i < callbacks.size(); i++) {
            if (callbacks.get(i) == callback) {
                return i;
            }
        }
        return -1;
    }

    void notifyCallbacks(StateObservable sender, int id) {
        synchronized (pendingChanges) {
            if (releaseCount > 0) {
                // Held while any render phase is open; the callbacks are not called now.
                pendingChanges.add(new PendingChange(sender, id));
                return;
            }
        }
        // Callbacks run outside the lock, so they may release or resume themselves.
        for (Callback callback : callbacks) {
            callback.onStateChanged(sender, id);
        }
    }

    /**
     * Starts a render phase: until the matching {@link #resumeState()} the int channel is held back,
     * so the callbacks don't change while a render reads them. Phases nest.
     */
    public void releaseState() {
        synchronized (pendingChanges) {
            releaseCount++;
        }
    }

    /**
     * Ends a render phase; the last one sends what was held back, each change once and in order.
     */
    public void resumeState() {
        List<PendingChange> changes;
        synchronized (pendingChanges) {
            // A resume without a matching release is ignored, so the count never drops below zero.
            if (releaseCount == 0) {
                return;
            }
            releaseCount--;
            if (releaseCount > 0 || pendingChanges.isEmpty()) {
                return;
            }
            changes = new ArrayList<>(pendingChanges);
            pendingChanges.clear();
        }
        for (PendingChange change : changes) {
            // Sent after the lock is released; if a new phase started meanwhile, these are held
            // again.
            notifyCallbacks(change.sender, change.id);
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Never returns normally; the return type lets callers write "throw rethrow(e)". Checked
     * causes are wrapped in RuntimeException.
     */
    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        } else if (cause instanceof Error) {
            throw (Error) cause;
        }
        throw new RuntimeException(cause);
    }

    /**
     * Collects the event methods of the class and its superclasses; a method overridden in a
     * subclass is taken once, from the subclass. Framework classes are not searched.
     */
    private static List<MethodInfo> findEventMethods(Class<?> listenerClass) {
        List<MethodInfo> methods = METHOD_CACHE.get(listenerClass);
        if (methods == null) {
            methods = new ArrayList<>();
            Set<String> signatures = new HashSet<>();
            for (Class<?> current = listenerClass; current != null && !isFrameworkClass(current); current = current.getSuperclass()) {
                for (Method method : current.getDeclaredMethods()) {
                    OnEvent onEvent = method.getAnnotation(OnEvent.class);
                    OnStateEvent onStateEvent = method.getAnnotation(OnStateEvent.class);
                    // Bridge methods duplicate the real method's annotations and would register it
                    // twice.
                    if (method.isBridge() || (onEvent == null && onStateEvent == null)) {
                        continue;
                    }
                    String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                    // The subclass is seen first, so an overridden method keeps the subclass
                    // version; private methods are not overridden, so each class keeps its own.
                    if (!Modifier.isPrivate(method.getModifiers()) && !signatures.add(signature)) {
                        continue;
                    }
                    // invoke fills parameters only from the sender and the handler's models; up to
                    // two are allowed.
                    if (method.getParameterTypes().length > 2) {
                        throw new IllegalArgumentException("Event method " + method + " takes more than two parameters");
                    }
                    // Needed so private and package methods can be invoked.
                    method.setAccessible(true);
                    methods.add(new MethodInfo(
                            method,
                            onEvent != null ? onEvent.value() : new String[0],
                            onStateEvent != null ? onStateEvent.state() : null,
                            method.getAnnotation(MainThreadEventCall.class) != null,
                            method.getAnnotation(WorkThreadEventCall.class) != null
                    ));
                }
            }
            // As with the field cache, concurrent builds put equal lists.
            METHOD_CACHE.put(listenerClass, methods);
        }
        return methods;
    }

    private static boolean isFrameworkClass(Class<?> type) {
        String name = type.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
    }

    /**
     * Listener of the int channel of every model of a handler.
     */
    public interface Callback extends StateListenerInterface {
    }

    /**
     * Thrown when no handler was created for a context.
     */
    public static class StateHandlerNotFoundException extends Exception {
        public StateHandlerNotFoundException(String message) {
            super(message);
        }
    }

    private static final class MethodInfo {
        final Method method;
        final String[] events;
        final Class<?> stateClass;
        final boolean mainThread;
        final boolean workThread;

        MethodInfo(Method method, String[] events, Class<?> stateClass, boolean mainThread, boolean workThread) {
            this.method = method;
            this.events = events;
            this.stateClass = stateClass;
            this.mainThread = mainThread;
            this.workThread = workThread;
        }
    }

    /**
     * A registered listener, held weakly; cleared on unregister so pending deliveries are dropped.
     */
    private static final class Registration extends WeakReference<Object> {
        /**
         * Volatile because it is set under the registrations lock but read by invoke on other
         * threads.
         */
        volatile boolean active = true;

        Registration(Object listener) {
            super(listener);
        }
    }

    private static final class EventMethod {
        final Registration registration;
        final MethodInfo info;

        EventMethod(Registration registration, MethodInfo info) {
            this.registration = registration;
            this.info = info;
        }

        void deliver(final StateHandler stateHandler, final StateObservable sender) {
            // A method already on the required thread runs inline; otherwise the call is posted
            // and returns before it runs.
            if (info.mainThread && !isMainThread()) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        invoke(stateHandler, sender);
                    }
                });
            } else if (info.workThread && isMainThread()) {
                ThreadUtils.runOnWorkerThread(WORKER_GROUP, ThreadUtils.PRIORITY.NORM_PRIORITY, new ThreadUtils.WorkerThreadRunnable() {
                    @Override
                    public void run() {
                        invoke(stateHandler, sender);
                    }
                });
            } else {
                invoke(stateHandler, sender);
            }
        }

        /**
         * Each parameter gets the sender when it fits, else the handler's model of its type.
         */
        void invoke(StateHandler stateHandler, StateObservable sender) {
            Object target = registration.get();
            // A collected or unregistered listener is skipped, covering calls posted before
            // unregister.
            if (target == null || !registration.active) {
                return;
            }
            Class<?>[] types = info.method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i].isInstance(sender)) {
                    args[i] = sender;
                } else if (StateObservable.class.isAssignableFrom(types[i])) {
                    // A model not yet made is created here; a parameter of any other type gets
                    // null.
                    args[i] = stateHandler.getStateModel(types[i].asSubclass(StateObservable.class));
                }
            }
            try {
                info.method.invoke(target, args);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // The listener's exception reaches the thread that ran the delivery unwrapped.
                throw rethrow(e.getCause());
            }
        }
    }

    private static final class PendingChange {
        final StateObservable sender;
        final int id;

        PendingChange(StateObservable sender, int id) {
            this.sender = sender;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PendingChange && ((PendingChange) o).sender == sender && ((PendingChange) o).id == id;
        }

        @Override
        public int hashCode() {
            // Matches equals, which compares the sender by identity.
            return 31 * System.identityHashCode(sender) + id;
        }
    }
}
