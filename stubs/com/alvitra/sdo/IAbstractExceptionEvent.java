/* Stand-in for the platform runtime (not the real product): only the members this project calls. */
package com.alvitra.sdo;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Date;

import com.alvitra.sdo.enums.Severity;

/**
 * Base of every exception that is also an event: an int or text error code, message, severity, the connection
 * and component it came from, and the exception event id it is published under.
 */
public abstract class IAbstractExceptionEvent extends Exception implements ExceptionEventDatagram {
    private static final long serialVersionUID = 1L;

    private String exceptionEventId;
    private int errorCode;
    private String errorCodeText;
    private String errorMessage;
    private String causeText;
    private Severity severity;
    private String connectionName;
    private String componentName;
    private Date timestamp = new Date();
    private byte[] eventSource;
    private String correlationId;
    private String eventGroupId;
    private String eventKey;
    private String replyTo;

    /**
     * @param exceptionEventId the id the exception is published under
     * @param errorCode the int code (0: none)
     * @param errorCodeText a text code, or null to use the int code
     * @param message the message, or null
     * @param cause the cause, or null
     * @param severity the severity, or null for SEVERE
     */
    protected IAbstractExceptionEvent(String exceptionEventId, int errorCode, String errorCodeText, String message,
            Throwable cause, Severity severity) {
        super(message, cause);
        this.exceptionEventId = exceptionEventId;
        this.errorCode = errorCode;
        this.errorCodeText = errorCodeText;
        this.errorMessage = message;
        this.causeText = cause == null ? null : cause.toString();
        this.severity = severity == null ? Severity.SEVERE : severity;
    }

    protected IAbstractExceptionEvent(String exceptionEventId, Throwable cause) {
        this(exceptionEventId, 0, null, null, cause, null);
    }

    /** The message, followed by the cause's text when there is a cause that says more. */
    @Override
    public String getMessage() {
        if (causeText == null) return errorMessage;
        if (errorMessage == null) return causeText;
        if (causeText.endsWith(": " + errorMessage) || causeText.equals(errorMessage)) return errorMessage;
        return errorMessage + ": " + causeText;
    }

    /** The message as given, or the cause's text when none was given. */
    public String getErrorMessage() {
        return errorMessage != null ? errorMessage : causeText;
    }

    public int getErrorCode() { return errorCode; }

    /** The code as text; empty when the exception has no code. */
    public String getErrorCodeAsString() {
        if (errorCodeText != null) return errorCodeText;
        return errorCode == 0 ? "" : String.valueOf(errorCode);
    }

    public Severity getSeverity() { return severity; }
    public void setSeverity(Severity severity) { this.severity = severity; }

    public String getConnectionName() { return connectionName; }
    public void setConnectionName(String connectionName) { this.connectionName = connectionName; }

    public String getComponentName() { return componentName; }
    public void setComponentName(String componentName) { this.componentName = componentName; }

    public String getEventId() { return exceptionEventId; }
    public Date getTimestamp() { return timestamp; }

    public byte[] getEventSource() { return eventSource; }
    public void setEventSource(byte[] eventSource) { this.eventSource = eventSource; }

    public String getCorrelationId() { return correlationId; }
    public void setCorrelationId(String correlationId) { this.correlationId = correlationId; }

    public String getEventGroupId() { return eventGroupId; }
    public void setEventGroupId(String eventGroupId) { this.eventGroupId = eventGroupId; }

    public String getEventKey() { return eventKey; }
    public void setEventKey(String eventKey) { this.eventKey = eventKey; }

    public String getReplyTo() { return replyTo; }
    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }

    protected Object writeReplace() {
        return new Record(this);
    }

    /** The serialized form of an exception event: its class and its plain fields. */
    public static final class Record implements Serializable {
        private static final long serialVersionUID = 1L;
        private String exceptionClass;
        private String exceptionEventId;
        private int errorCode;
        private String errorCodeText;
        private String errorMessage;
        private String causeText;
        private Severity severity;
        private String connectionName;
        private String componentName;
        private Date timestamp;
        private byte[] eventSource;
        private String correlationId;
        private String eventGroupId;
        private String eventKey;
        private String replyTo;
        private Serializable extra;

        Record(IAbstractExceptionEvent e) {
            exceptionClass = e.getClass().getName();
            exceptionEventId = e.exceptionEventId;
            errorCode = e.errorCode;
            errorCodeText = e.errorCodeText;
            errorMessage = e.errorMessage;
            causeText = e.causeText;
            severity = e.severity;
            connectionName = e.connectionName;
            componentName = e.componentName;
            timestamp = e.timestamp;
            eventSource = e.eventSource;
            correlationId = e.correlationId;
            eventGroupId = e.eventGroupId;
            eventKey = e.eventKey;
            replyTo = e.replyTo;
            extra = e.getExtraState();
        }

        /** Rebuilds the exception of the recorded class, then sets the recorded fields. */
        protected Object readResolve() throws java.io.ObjectStreamException {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class<?> c = Class.forName(exceptionClass, false, loader != null ? loader : Record.class.getClassLoader());
                IAbstractExceptionEvent e = instantiate(c);
                e.exceptionEventId = exceptionEventId;
                e.errorCode = errorCode;
                e.errorCodeText = errorCodeText;
                e.errorMessage = errorMessage;
                e.causeText = causeText;
                e.severity = severity;
                e.connectionName = connectionName;
                e.componentName = componentName;
                e.timestamp = timestamp;
                e.eventSource = eventSource;
                e.correlationId = correlationId;
                e.eventGroupId = eventGroupId;
                e.eventKey = eventKey;
                e.replyTo = replyTo;
                e.setExtraState(extra);
                return e;
            } catch (ReflectiveOperationException | RuntimeException x) {
                java.io.InvalidObjectException failure = new java.io.InvalidObjectException("Cannot rebuild " + exceptionClass);
                failure.initCause(x);
                throw failure;
            }
        }

        /** Calls the class's constructor with the fewest parameters that accepts blank arguments (0, false, null). */
        private static IAbstractExceptionEvent instantiate(Class<?> c) throws ReflectiveOperationException {
            Constructor<?>[] ctors = c.getDeclaredConstructors();
            java.util.Arrays.sort(ctors, java.util.Comparator.comparingInt(Constructor::getParameterCount));
            ReflectiveOperationException last = new NoSuchMethodException(c.getName() + ": no usable constructor");
            for (Constructor<?> ctor : ctors) {
                Class<?>[] types = ctor.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == boolean.class) args[i] = Boolean.FALSE;
                    else if (types[i] == char.class) args[i] = Character.valueOf((char) 0);
                    else if (types[i].isPrimitive()) args[i] = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(types[i], 1), 0);
                }
                try {
                    ctor.setAccessible(true);
                    return (IAbstractExceptionEvent) ctor.newInstance(args);
                } catch (java.lang.reflect.InvocationTargetException x) {
                    last = x;
                }
            }
            throw last;
        }
    }

    /** State a subclass adds, carried through its Record; none by default. */
    protected Serializable getExtraState() {
        return null;
    }

    protected void setExtraState(Serializable state) {
    }
}
