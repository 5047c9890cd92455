/*
 * Empty class with no fields or methods; it carries only its type.
 */
package id.garderio.garderio.models;

public class MessagePushNotification {
}
