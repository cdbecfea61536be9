// Stand-in for Minecraft's Options: only the menu background blur option, as a get/set value.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>(5);

    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }

    public static class OptionInstance<T> {
        private T value;
        public OptionInstance(T value) { this.value = value; }
        public T get() { return value; }
        public void set(T value) { this.value = value; }
    }
}
