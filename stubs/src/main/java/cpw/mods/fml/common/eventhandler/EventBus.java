/* Stand-in for Forge Mod Loader 1.7.10: delivers a posted event to the @SubscribeEvent methods of registered objects. */
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private final List<Object> listeners = new ArrayList<Object>();

    public void register(Object target) { listeners.add(target); }

    public boolean post(Event event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    try { method.invoke(listener, event); } catch (Exception e) { throw new RuntimeException(e); }
                }
            }
        }
        // Always returns false here; FML's EventBus returns whether a cancelable event was
        // cancelled.
        return false;
    }
}
