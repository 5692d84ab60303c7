package ly.img.android.sdk.models.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.sdk.models.constant.RevertStrategy;

/**
 * Base of the parcelable state models. Fields marked with {@link RevertibleField} are saved by
 * {@link #saveState()} and put back by {@link #revertState()}.
 *
 * @param <E> the event enum of the model
 */
public abstract class Settings<E extends Enum<E>> extends StateObservable<E> implements Parcelable {

    /**
     * Revertible fields of each settings class, found once per class.
     */
    private static final Map<Class<?>, List<Field>> REVERTIBLE_FIELDS = new ConcurrentHashMap<>();

    /**
     * Parceled with the model, so a copy restored from a frozen model is frozen as well.
     */
    private boolean frozen = false;
    /**
     * Null until the first saveState; revertState then only fires its notifications.
     */
    private Map<Field, Object> savedState = null;

    protected Settings(Class<E> eventClass) {
        super(eventClass);
    }

    /**
     * Reads what {@link #writeToParcel(Parcel, int)} of this class wrote: the event enum and the
     * frozen flag.
     */
    protected Settings(Parcel in) {
        // The event class name must come first because the super constructor needs it; subclass
        // writeToParcel must call super before writing its own fields.
        super(Settings.<E>readEventClass(in));
        frozen = in.readByte() != 0;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Enum<E>> Class<E> readEventClass(Parcel in) {
        String name = in.readString();
        try {
            // Loaded without initializing the enum, through this library's class loader.
            return (Class<E>) Class.forName(name, false, Settings.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown event class " + name, e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getEventClass().getName());
        dest.writeByte((byte) (frozen ? 1 : 0));
    }

    /**
     * @return true for a read-only snapshot made by {@link #createFrozenCopy()}
     */
    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Makes a snapshot of the parceled values of this model through its {@code CREATOR}. The copy
     * is frozen and attached to no handler, so it fires nothing.
     */
    @SuppressWarnings("unchecked")
    public Settings<E> createFrozenCopy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The subclass must declare a public static CREATOR field; getField finds only public
            // ones.
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) getClass().getField("CREATOR").get(null);
            Settings<E> copy = (Settings<E>) creator.createFromParcel(parcel);
            copy.frozen = true;
            return copy;
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(getClass().getName() + " has no public CREATOR", e);
        } finally {
            // The parcel goes back to the pool on every path, including when CREATOR is missing.
            parcel.recycle();
        }
    }

    /**
     * Saves the current values of the revertible fields; {@link #revertState()} goes back to them.
     * The handler saves each model once when it attaches it.
     */
    public synchronized void saveState() {
        // Non-list values are stored as the reference itself; only lists under
        // SETTINGS_LIST_REVERT are copied.
        Map<Field, Object> state = new HashMap<>();
        for (Field field : getRevertibleFields(getClass())) {
            Object value = readField(field);
            if (field.getAnnotation(RevertibleField.class).strategy() == RevertStrategy.SETTINGS_LIST_REVERT
                    && value instanceof List) {
                List<?> list = (List<?>) value;
                // Copied under the list's own lock so a writer holding it can't change the list
                // mid-copy, and later edits to the live list don't reach the saved copy.
                synchronized (list) {
                    value = new ArrayList<Object>(list);
                }
            }
            state.put(field, value);
        }
        savedState = state;
    }

    /**
     * Puts back the values saved last, without firing the events of the single values. Then the
     * int listeners get {@link #ID_REVERTED} and, where the event enum has it, STATE_REVERTED is
     * fired.
     */
    @SuppressWarnings("unchecked")
    public void revertState() {
        synchronized (this) {
            if (savedState != null) {
                for (Map.Entry<Field, Object> entry : savedState.entrySet()) {
                    Field field = entry.getKey();
                    Object value = entry.getValue();
                    if (field.getAnnotation(RevertibleField.class).strategy() == RevertStrategy.SETTINGS_LIST_REVERT
                            && value instanceof List) {
                        Object current = readField(field);
                        if (current instanceof List) {
                            // The list object is kept, so its type and lock stay as they are.
                            List<Object> list = (List<Object>) current;
                            synchronized (list) {
                                list.clear();
                                list.addAll((List<Object>) value);
                            }
                        } else {
                            // The field no longer holds a list, so a fresh copy is set; the saved
                            // list itself is never handed out, so a later revert still sees the
                            // saved values.
                            writeField(field, new ArrayList<Object>((List<Object>) value));
                        }
                    } else {
                        writeField(field, value);
                    }
                }
            }
        }

        // Notifications run after the lock is released, so listeners that read or change this
        // model from another thread don't wait on it.
        notifyCallbacks(ID_REVERTED);
        // The event is looked up by name; an enum without STATE_REVERTED gets only ID_REVERTED.
        for (E event : getEventClass().getEnumConstants()) {
            if ("STATE_REVERTED".equals(event.name())) {
                dispatchEvent(event);
                break;
            }
        }
    }

    private Object readField(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void writeField(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> getRevertibleFields(Class<?> settingsClass) {
        // Two threads may both build the list; the last put wins and both lists hold the same
        // fields.
        List<Field> fields = REVERTIBLE_FIELDS.get(settingsClass);
        if (fields == null) {
            fields = new ArrayList<>();
            // The walk stops at Settings, so only subclass fields are collected, and stops at null
            // for safety.
            for (Class<?> current = settingsClass; current != null && current != Settings.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (field.getAnnotation(RevertibleField.class) != null) {
                        // Needed so private fields of subclasses can be read and written.
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            REVERTIBLE_FIELDS.put(settingsClass, fields);
        }
        return fields;
    }

    /**
     * Marks a field whose value {@link #revertState()} puts back.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface RevertibleField {
        RevertStrategy strategy() default RevertStrategy.VALUE_REVERT;
    }
}
