// Stand-in for the Flutter embedding's BinaryMessenger, the link to the Flutter side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
}
