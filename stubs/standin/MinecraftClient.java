/*
 * Stand-in for the Minecraft game client, which cannot be had here. The FlowUpdater stand-in puts
 * this class in client.jar; it prints the user name and game directory it was given, then keeps
 * running until it is killed.
 */
package standin;

import java.util.List;

public class MinecraftClient {

    public static void main(String[] args) throws InterruptedException {
        List<String> argList = List.of(args);
        System.out.println("Stand-in client started as " + value(argList, "--username")
                + " in " + value(argList, "--gameDir"));
        Thread.currentThread().join();
    }

    private static String value(List<String> args, String option) {
        int i = args.indexOf(option);
        return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : "(none)";
    }
}
