package tiny.lib.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tiny.lib.log.AppLog;
import tiny.lib.misc.utils.StringUtils;

/**
 * JSON Script parser.
 * Configures behavior of script execution.
 */
public final class ScriptParser {

    /** Value replacement for null objects. */
    private static Value nullValue = new Literal<>(null);

    /** Arguments used for calls without arguments. */
    private static Arguments emptyArguments = new Arguments(null);

    /** Builtin functions. */
    private static Map<Object, Function> builtins = new LinkedHashMap();

    static {
        // basic
        builtins.put("if", BuiltinFunctions.IF);
        builtins.put("and", BuiltinFunctions.AND);
        builtins.put("or", BuiltinFunctions.OR);
        builtins.put("not", BuiltinFunctions.NOT);
        // arithmetic
        builtins.put("+", BuiltinFunctions.ADD);
        builtins.put("-", BuiltinFunctions.SUBTRACT);
        // comparison
        builtins.put("==", BuiltinFunctions.EQUAL);
        builtins.put(">", BuiltinFunctions.GREATER);
        builtins.put("<", BuiltinFunctions.LESS);
        builtins.put("<=", BuiltinFunctions.LESS_OR_EQUAL);
        builtins.put(">=", BuiltinFunctions.GREATER_OR_EQUAL);
        builtins.put("<>", BuiltinFunctions.NOT_EQUAL);
        // log
        builtins.put("logD", BuiltinFunctions.LOG_DEBUG);
        builtins.put("logW", BuiltinFunctions.LOG_WARN);
        builtins.put("logE", BuiltinFunctions.LOG_ERROR);
        // functions
        builtins.put("=", BuiltinFunctions.ASSIGN);
        builtins.put("let", BuiltinFunctions.LET);
        builtins.put("exit", BuiltinFunctions.EXIT);
        builtins.put("map", BuiltinFunctions.MAP);
        // time
        builtins.put("$date", DateFunctions.currentTime);
        // 24 * 60 * 60 * 1000 = 86400000 ms. This is a Literal, so assigning to it throws.
        builtins.put("$DAY_IN_MILLIS", new Literal<Long>(86400000L));
    }

    /** Map of custom functions. */
    private final Map<Object, Function> functions = new HashMap<>();

    /** Aliases mapped to the real names. */
    private final Map<Object, Object> aliases = new HashMap<>();

    /** Extra values (not read here). */
    private final Map<Object, Object> extras = new HashMap<>();


    /**
     * Register function that can be called from script.
     * @param name The function name.
     * @param function The function instance.
     */
    public void addFunction(String name, Function function) {
        // A name already present is replaced; these are found before builtins but after script
        // references.
        functions.put(name, function);
    }

    /**
     * Add an alias that will be replaced with the real name.
     * @param name The real name of the element.
     * @param alias The alias used in scripts.
     */
    public void addAlias(String name, String alias) {
        // Maps alias to name; a second call with the same alias replaces the first.
        aliases.put(alias, name);
    }

    /**
     * Create new execution context for script.
     * @param script The script to run.
     * @return New execution context or null if there is no script.
     */
    public ExecutionContext createContext(Object script) {
        // Callers must handle null for a null script. The context reads this parser's functions
        // and aliases when it runs, so later registrations take effect.
        return script != null ? new ScriptContext(this, script) : null;
    }

    /**
     * Parse value and return the object with user values.
     * @param context The execution context.
     * @param value The value object.
     * @return Object with user value.
     */
    protected Value parseValue(ScriptContext context, Object value) {
        // A missing element read through opt arrives as null and maps to the shared nullValue,
        // whose set always throws.
        return value != null
                ? value instanceof JSONObject
                        ? parseObject(context, (JSONObject)value)
                        : value instanceof JSONArray
                                ? parseArray(context, (JSONArray)value)
                                : parseOperand(context, value)
                : nullValue;
    }

    /**
     * Parse each element of the given JSONArray.
     * @param context The execution context.
     * @param value The array of values.
     * @return Sequence of parsed values.
     */
    protected ValueSequence parseArray(ScriptContext context, JSONArray value) {
        ValueSequence result = new ValueSequence();
        for(int i = 0, l = value.length(); i < l; i++) {
            result.add(parseValue(context, value.opt(i)));
        }
        return result;
    }

    /**
     * Parse object value of script.
     * @param context The execution context.
     * @param value The source value.
     * @return The parsed call.
     */
    protected Value parseObject(ScriptContext context, JSONObject value) {
        Object op, arg = value;
        // An object with more than one key is not a call: the whole object goes to "map", so
        // {"a":1,"b":2} yields a map of a and b, and neither key is looked up as a function.
        if(value.length() > 1) {
            op = "map";
        } else {
            op = value.keys().next();
            arg = value.opt((String)op);
        }
        // check argument type
        if(arg instanceof JSONObject || arg instanceof JSONArray) {
            return createCall(context, op, arg);
        } else if(isVariableName(op)) {
            // A "$" key means assignment: {"$x": 5} runs as "=" with "$x" and 5.
            return createCall(context, "=", new Object[] {op, arg});
        } else {
            // A scalar argument is wrapped so it binds as the first positional argument, e.g.
            // {"not": true}.
            return createCall(context, op, new Object[] {arg});
        }
    }

    private Value createCall(ScriptContext context, Object function, Object arg) {
        // Aliases resolve one level only; the real name is not looked up in the aliases again.
        Object alias = aliases.get(function);
        Object name = alias != null ? alias : function;
        // Lookup order is context references, then registered functions, then builtins, so a
        // script name or an added function shadows a builtin of the same name.
        Function f = (Function)context.getReference(name);
        if(f == null) {
            f = functions.get(name);
        }
        if(f == null) {
            f = builtins.get(name);
        }
        // An unknown operator with an object argument is read as a map, so {"foo": {"a": 1}}
        // yields the map of a and the key foo is dropped.
        if(f == null && arg instanceof JSONObject) {
            f = builtins.get("map");
        }
        // use the function when one was found
        if(f != null) {
            // literal names are used as they are
            if(name instanceof Literal) {
                return (Value)f;
            }
            // create function and evaluate it with variables
            Arguments args = new Arguments(context);
            if(arg != null) {
                if(arg instanceof JSONArray) {
                    args.fillFromArray(f.getNames(), (JSONArray)arg);
                } else if(arg instanceof JSONObject) {
                    args.fillFromObject(f.getNames(), (JSONObject) arg);
                } else if(arg.getClass().isArray()) {
                    args.fillFromValues(f.getNames(), (Object[]) arg);
                }
            }
            return new BoundFunction(context, f, args);
        } else {
            // An unknown operator with any other argument becomes a literal of the name; the
            // argument is not parsed.
            return name instanceof Long ? new Literal<>((Long)name) : new Literal<>(name);
        }
    }

    private boolean isVariableName(Object name) {
        if(name instanceof CharSequence) {
            CharSequence address = ((CharSequence)name);
            // "$x" is a variable name; "$" and "x$" are not.
            return address.length() > 1 && address.charAt(0) == '$';
        }
        return false;
    }

    /**
     * Create operand and get value of operand or call function.
     * @param context The execution context.
     * @param value The value of address of line in script.
     * @return The value or result of execution of function.
     */
    private Value parseOperand(ScriptContext context, Object value) {
        // Aliases apply to every scalar operand, so a plain string equal to an alias is replaced
        // too.
        Object alias = aliases.get(value);
        Object name = alias != null ? alias : value;
        // check if value is variable
        if(isVariableName(name)) {
            // find direct value or function call
            Function f = (Function)context.getReference(name);
            if(f == null) {
                f = functions.get(name);
            }
            if(f == null) {
                f = builtins.get(name);
            }
            // create correct reference to variable by name
            return f != null
                    ? f instanceof Literal || f instanceof Variable || f instanceof ScriptContext.ValueRef ? (Value)f : new BoundFunction(context, f, emptyArguments)
                    : new Variable(context, (CharSequence)name);
        } else {
            return name instanceof Long ? new Literal<>((Long)name) : new Literal<>(name);
        }
    }

    /**
     * Object whose annotated fields are bound from a map or list value.
     */
    public static class ParamHolder {

        public final boolean bound;
        public Object value;

        /**
         * Binding runs in this constructor, before subclass field initializers, so an annotated
         * field with an initializer ends up holding the initializer's value.
         */
        public ParamHolder(Object value) {
            this.value = value;
            // With a null value nothing is bound and bound is false.
            if(value == null) {
                bound = false;
            } else {
                bound = true;
                // getDeclaredFields covers only the runtime class's own fields, not inherited
                // ones.
                for (Field f : getClass().getDeclaredFields()) {
                    Param p = f.getAnnotation(Param.class);
                    if (p != null) {
                        // For a map only the name is used; the default empty name skips the field.
                        if(value instanceof Map && StringUtils.isNotEmpty(p.name())) {
                            f.setAccessible(true);
                            bindField(f, ((Map)value).get(p.name()));
                        } else if(value instanceof List && p.index() >= 0 && ((List)value).size() > p.index()) {
                            bindField(f, ((List)value).get(p.index()));
                        }
                    }
                }
            }
        }

        private void bindField(Field f, Object v) {
            try {
                f.setAccessible(true);
                // A field typed Value or a supertype such as Object takes the Value itself,
                // unevaluated; any other field gets the result of get().
                if(f.getType().isAssignableFrom(Value.class)) {
                    if(v instanceof Value) {
                        f.set(this, v);
                        return;
                    }
                }
                if(v instanceof Value) {
                    f.set(this, ((Value) v).get());
                } else {
                    f.set(this, v);
                }
            } catch (IllegalAccessException e) {
                // A failed write is logged and the field keeps its prior value.
                AppLog.error("Error", e);
            }
        }
    }

    /**
     * Named function definition with arguments.
     */
    public static abstract class NamedFunction implements Function {

        /** Argument names. */
        private final String[] names;

        /**
         * Declared names bind the leading positional arguments or the matching keys; everything
         * else goes to the "@" list. Builtins declare none, so all their positional arguments land
         * in "@".
         */
        public NamedFunction(String... names) {
            this.names = names;
        }

        @Override
        public final String[] getNames() {
            return names;
        }
    }

    /**
     * Function bound to a context and its arguments.
     */
    protected static class BoundFunction implements Value, Function {

        private final Arguments args;
        private final Function function;
        protected final ScriptContext context;

        protected BoundFunction(ScriptContext context, Function function, Arguments args) {
            this.args = args;
            this.function = function;
            this.context = context;
        }

        @Override
        public <T> T get() {
            // Evaluates on every call; the result is not cached.
            return (T)function.call(context, args);
        }

        @Override
        public void set(Object object) {
            // A write reaches the target only when the wrapped function is itself a Value;
            // otherwise it is ignored.
            if(function instanceof Value) {
                ((Value)function).set(object);
            }
        }

        @Override
        public Object call(ExecutionContext context, Arguments args) {
            // Uses the given context and arguments, not the bound ones.
            return function.call(context, args);
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public String[] getNames() {
            return function.getNames();
        }
    }

    /**
     * Collection of arguments.
     */
    public static class Arguments {

        /**
         * Shared by every instance without an "@" entry, so it must never be modified.
         */
        private static final Object EMPTY = new ValueList();

        private Map<String, Value> values = new LinkedHashMap<>();
        ScriptContext context;

        public Arguments(ScriptContext context) {
            this.context = context;
        }

        public Value getValue(String name) {
            return values.get(name);
        }

        public Map<String, Value> getValues() {
            return values;
        }

        /**
         * The default applies only when the name is absent; a present value that evaluates to null
         * returns null.
         */
        public <T> T getValueOr(String name, T or) {
            Value v = getValue(name);
            return v != null ? v.get() : or;
        }

        public ValueList getList() {
            Value v = getValue("@");
            return v != null ? (ValueList) v : (ValueList) EMPTY;
        }

        public Value getAt(int index) {
            ValueList list = getList();
            // An index past the end gives null.
            return list.size() > index ? list.get(index) : null;
        }

        public <T> T getAtOr(int index, T or) {
            Value v = getAt(index);
            return v != null ? v.get() : or;
        }

        public <T> T getAtTyped(int index) {
            return getAtOr(index, null);
        }

        /**
         * Example: names {"a"} and [1, 2, 3] bind a to 1 and put 2 and 3 under "@". A name with no
         * element binds to nullValue.
         */
        protected void fillFromArray(String[] names, JSONArray source) {
            for(int i = 0; names != null && i < names.length; i++) {
                values.put(names[i], context.getParser().parseValue(context, source.opt(i)));
            }
            // The "@" list is created only when elements remain past the named ones.
            if(source.length() > values.size()) {
                ValueList list = new ValueList();
                for(int i = values.size(), l = source.length(); i < l; i++) {
                    list.add(context.getParser().parseValue(context, source.opt(i)));
                }
                values.put("@", list);
            }
        }

        protected void fillFromObject(String[] names, JSONObject arguments) {
            if(!values.isEmpty()) values.clear();
            // With no declared names every key is bound by name and no "@" list is made, so index
            // readers such as the builtins see an empty list.
            if(names == null || names.length == 0) {
                for(Iterator<String> iter = arguments.keys(); iter.hasNext();) {
                    String key = iter.next();
                    values.put(key, context.getParser().parseValue(context, arguments.opt(key)));
                }
            } else {
                for(String name : names) {
                    values.put(name, context.getParser().parseValue(context, arguments.opt(name)));
                }
                // Keys not among the names go to "@" in the object's key iteration order.
                if(arguments.length() > values.size()) {
                    ValueList list = new ValueList();
                    for(Iterator<String> iter = arguments.keys(); iter.hasNext();) {
                        String key = iter.next();
                        if(!values.containsKey(key)) {
                            list.add(context.getParser().parseValue(context, arguments.opt(key)));
                        }
                    }
                    values.put("@", list);
                }
            }
        }

        public <T> T getTypedValue(String name) {
            return getValueOr(name, null);
        }

        /**
         * Fed with the Object[] built in parseObject, e.g. {"$x", 5} for an assignment.
         */
        public void fillFromValues(String[] names, Object[] arguments) {
            for(int i = 0; names != null && i < names.length; i++) {
                values.put(names[i], context.getParser().parseValue(context, arguments[i]));
            }
            if(arguments.length > values.size()) {
                ValueList list = new ValueList();
                for(int i = values.size(), l = arguments.length; i < l; i++) {
                    list.add(context.getParser().parseValue(context, arguments[i]));
                }
                values.put("@", list);
            }
        }
    }

    /**
     * List of Value objects as value object.
     */
    public static class ValueList extends ArrayList<Value> implements Value {

        @Override
        public <T> T get() {
            // Builds a new list of freshly evaluated elements on each call.
            List<Object> values = new ArrayList<>();
            for(Value v : this) {
                values.add(v.get());
            }
            return (T)values;
        }

        @Override
        public void set(Object object) {
            // list can't be set!
        }
    }

    /**
     * Instance of object that provide value on calling.
     */
    public static abstract class ValueSupplier implements Value, Function {

        @Override
        public final Object call(ExecutionContext context, Arguments args) {
            return get();
        }

        @Override
        public abstract Object get();

        @Override
        public final String[] getNames() {
            return null;
        }
    }

    /**
     * Can get value but can't set value directly.
     */
    public static abstract class ReadOnlyValue extends ValueSupplier {

        @Override
        public void set(Object object) {
            // can't set value
        }
    }

    /**
     * Static object that can be used in any part of script.
     */
    public static class Literal<T> implements Value, Function {

        private final T value;

        public Literal(T value) {
            this.value = value;
        }

        @Override
        public final <T> T get() {
            return (T)value;
        }

        @Override
        public final T call(ExecutionContext context, Arguments args) {
            return value;
        }

        @Override
        public String[] getNames() {
            return null;
        }

        @Override
        public void set(Object object) {
            // can't set value
            throw new RuntimeException("Can't set read only value!");
        }
    }

    /**
     * Reference to variable that can be evaluated by name.
     */
    protected static class Variable implements Value, Function {

        private Object value;
        private final CharSequence name;
        private final ScriptContext context;
        
        protected Variable(ScriptContext context, CharSequence name) {
            this.name = name;
            this.context = context;
            context.addReference(name, this);
        }

        @Override
        public <T> T get() {
            // A stored Value is evaluated on each read, so a variable set by "let" follows its
            // expression.
            return (T)(value instanceof Value ? ((Value)value).get() : value);
        }

        @Override
        public void set(Object object) {
            value = object;
        }

        @Override
        public Object call(ExecutionContext context, Arguments args) {
            // A stored Function is called with the caller's arguments; anything else is returned
            // as is.
            return value instanceof Function ? ((Function)value).call(context, args) : value;
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public String[] getNames() {
            return null;
        }
    }

    /**
     * Context for script execution.
     */
    protected static class ScriptContext implements ExecutionContext {

        protected int line;
        /**
         * Names used by the script. getVariable and setVariable use the separate variables map,
         * which the parser does not read.
         */
        protected final Map<Object, ValueRef> references = new HashMap<>();
        protected final Map<String, Object> variables = new HashMap<>();
        protected final Object root;
        private final ScriptParser parser;

        public ScriptContext(ScriptParser parser, Object script) {
            this.root = script;
            this.parser = parser;
        }

        public ScriptParser getParser() {
            return parser;
        }

        /**
         * Add reference to the name of object.
         * @param key The name of object.
         * @param value Value or function that will be referenced later.
         */
        public Value addReference(Object key, Value value) {
            // Returns the previous reference for the key, or null.
            return references.put(key, new ValueRef(value));
        }

        /**
         * Get reference for given name.
         * @param key The name of object.
         * @return Reference to value or function.
         */
        public Value getReference(Object key) {
            return references.get(key);
        }

        /**
         * Get variable from the context.
         * @param key The name of variable.
         * @param <T> The type of return value (auto cast).
         * @return The value of variable or null value.
         */
        @Override
        public <T> T getVariable(String key) {
            return (T)variables.get(key);
        }

        @Override
        public void setVariable(String key, Object value) {
            variables.put(key, value);
        }

        /**
         * Execute JSON script.
         * @param <T> Value type.
         * @return Resulting value(s).
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> T run() {
            // Parsing happens inside run, one line at a time, so each line is parsed after the
            // previous one ran and sees the references it made; references also persist across
            // runs.
            T result = null;
            try {
                // line stays 0 unless the root is an array, where it counts from 1.
                line = 0;
                if(root instanceof JSONObject) {
                    result = (T) parser.parseValue(this, root).get();
                } else if(root instanceof JSONArray) {
                    for(int i = 0, l = ((JSONArray)root).length(); i < l; i++) {
                        line = i + 1;
                        result = (T) parser.parseValue(this, ((JSONArray) root).opt(i)).get();
                        // After each line its result is readable as "$result" in the next one.
                        references.put("$result", new ValueRef(new Literal<>(result)));
                    }
                } else {
                    // A scalar root is a single operand.
                    result = (T) parser.parseOperand(this, root).get();
                }
            } catch (ScriptStopException e) {
                // exit ends the run early and its value becomes the result; other exceptions
                // propagate.
                AppLog.error("JSONParser", "get()", e);
                result = (T)e.value;
            }
            return result;
        }

        @Override
        public void stop(Object value) {
            // Always throws, so a caller never returns normally from here.
            throw new ScriptStopException(value, line);
        }

        /**
         * Thrown to stop the script with an exit value.
         */
        private static class ScriptStopException extends RuntimeException {

            public Object value;

            public ScriptStopException(Object value, int line) {
                super(String.format("Script execution stopped at line %s!", line));
                this.value = value;
            }
        }

        /**
         * Context entity for values and functions.
         */
        protected static class ValueRef implements Value, Function {

            private final Value value;

            public ValueRef(Value value) {
                this.value = value;
            }

            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Functions are called with the given arguments; plain values are just read.
                return value instanceof Function ? ((Function)value).call(context, args) : value.get();
            }

            @Override
            @SuppressWarnings("NullableProblems")
            public String[] getNames() {
                return value instanceof Function ? ((Function)value).getNames() : null;
            }

            @Override
            public <T> T get() {
                return value.get();
            }

            @Override
            public void set(Object object) {
                value.set(object);
            }
        }
    }

    /**
     * Linked list of values that is dynamic.
     */
    protected static class ValueSequence extends LinkedList<Value> implements Value {

        @Override
        public <T> T get() {
            List<Object> list = new ArrayList<>();
            for(Value value : this) {
                list.add(value.get());
            }
            return (T)list;
        }

        @Override
        public void set(Object object) {
            // Unlike ValueList, which ignores writes, this one throws.
            throw new RuntimeException("Can't set read only value!");
        }
    }

    /**
     * Object that contains script and it's execution context.
     */
    public interface ExecutionContext {

        /**
         * Get variable from the context.
         * @param name The name of variable.
         * @param <T> The type of return value (auto cast).
         * @return The value of variable or null value.
         */
        <T> T getVariable(String name);

        /**
         * Set variable in the context by name.
         * @param name The name of variable.
         * @param value Some typed object as value (number, boolean, string or sequence).
         */
        void setVariable(String name, Object value);

        /**
         * Run the execution context.
         * @param <T> Value type.
         * @return The return value of execution.
         */
        <T> T run();

        /**
         * Stop execution of script completely from function.
         * @param value Some typed object as value (number, boolean, string or sequence).
         */
        void stop(Object value);
    }

    /**
     * Wrapper for some value.
     */
    public interface Value {

        /**
         * Get typed value.
         * @param <T> Type of value in script (number, boolean, string or value sequence).
         * @return Some typed object as value (number, boolean, string or sequence).
         */
        <T> T get();

        /**
         * Set the value.
         * @param object Some typed object as value (number, boolean, string or sequence).
         */
        void set(Object object);
    }

    /**
     * Some functional item that can return some value.
     */
    public interface Function {

        /**
         * Call function on execution context.
         * @param context The execution context.
         * @param args List of arguments (array like by index or object like by named arguments).
         * @return Some result.
         */
        Object call(ExecutionContext context, Arguments args);

        /**
         * Get list of named arguments.
         * @return Argument names.
         */
        String[] getNames();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Param {

        String name() default "";
        int index() default -1;
    }

    /**
     * Holder of functions with useful functions.
     */
    public static class BuiltinFunctions {

        /**
         * null is false, a Boolean is used as is, numbers go through intValue so 0.5 and
         * 4294967296L are false; any other object, even "" or "false", is true.
         */
        public static boolean isTruthy(Object value) {
            return value != null
                    ? value instanceof Boolean
                            ? (Boolean)value
                            : value instanceof Number
                                    ? ((Number)value).intValue() != 0
                                    : true
                    : false;
        }

        public static final NamedFunction IF = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Only the chosen branch is evaluated; a missing else gives null.
                return isTruthy(args.getAtTyped(0)) ? args.getAtTyped(1) : args.getAtTyped(2);
            }
        };

        public static final NamedFunction AND = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // An empty list gives true; evaluation stops at the first falsy argument, later
                // ones are not evaluated.
                boolean value = true;
                for(Value v : args.getList()) {
                    if(!isTruthy(v.get())) {
                        value = false;
                        break;
                    }
                }
                return value;
            }
        };

        public static final NamedFunction OR = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Every argument is evaluated, with no early stop; an empty list gives false.
                boolean value = false;
                for(Value a : args.getList()) {
                    value |= isTruthy(a.get());
                }
                return value;
            }
        };

        public static final NamedFunction NOT = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // True only when no argument is truthy; an empty list gives true.
                boolean value = true;
                for(Value v : args.getList()) {
                    if(isTruthy(v.get())) {
                        value = false;
                        break;
                    }
                }
                return value;
            }
        };

        public static final NamedFunction ADD = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Sums as long: non-numbers and nulls are skipped and fractions truncated, so 1.9
                // + 2.9 gives 3; overflow wraps.
                Long value = 0L;
                for(Value a : args.getList()) {
                    try {
                        value += ((Number) a.get()).longValue();
                    } catch (Exception e) { /* Not Number! */ }
                }
                return value;
            }
        };

        public static final NamedFunction SUBTRACT = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                Iterator<Value> iter = args.getList().iterator();
                // The first argument is the start value; later non-numbers are skipped, so 10, 3,
                // "x", 2 gives 5.
                Long value = ((Number)iter.next().get()).longValue();
                while(iter.hasNext()) {
                    try {
                        value -= ((Number) iter.next().get()).longValue();
                    } catch (Exception e) { /* Not Number! */ }
                }
                return value;
            }
        };

        /**
         * null sorts after any value and equals only null.
         */
        public static int compare(Object arg1, Object arg2) {
            int compare;
            if(arg1 == null) {
                compare = arg2 == null ? 0 : 1;
            } else if(arg2 == null) {
                compare = -1;
            } else if (arg1 instanceof Comparable<?> && arg2 instanceof Comparable<?>) {
                // Numbers compare as doubles, so 1 equals 1.0 across types; longs above 2^53 can
                // collapse, e.g. 9007199254740993 equals 9007199254740992.
                if(arg1 instanceof Number && arg2 instanceof Number) {
                    Double d1 = ((Number)arg1).doubleValue();
                    Double d2 = ((Number)arg2).doubleValue();
                    compare = d1.compareTo(d2);
                } else {
                    // Values of different classes, such as a string and a number, are unequal: 1.
                    compare = arg1.getClass() == arg2.getClass() ? ((Comparable) arg1).compareTo((Comparable) arg2) : 1;
                }
            } else {
                // Unequal non-comparables give 1, so both > and <> hold and < does not.
                compare = !arg1.equals(arg2) ? 1 : 0;
            }
            return compare;
        }

        public static final NamedFunction EQUAL = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                return compare(args.getAtTyped(0), args.getAtTyped(1)) == 0;
            }
        };

        /**
         * A null list gives false, an empty list true.
         */
        public static boolean allTruthy(List list) {
            boolean value = false;
            if(list != null) {
                for(int i = 0, l = list.size(); i < l; i++) {
                    if(!isTruthy(list.get(i))) return value;
                }
            }
            return list != null;
        }

        public static final NamedFunction GREATER = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                return compare(args.getAtTyped(0), args.getAtTyped(1)) > 0;
            }
        };

        public static final NamedFunction LESS = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                return compare(args.getAtTyped(0), args.getAtTyped(1)) < 0;
            }
        };

        public static final NamedFunction LESS_OR_EQUAL = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                return compare(args.getAtTyped(0), args.getAtTyped(1)) <= 0;
            }
        };

        public static final NamedFunction GREATER_OR_EQUAL = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                return compare(args.getAtTyped(0), args.getAtTyped(1)) >= 0;
            }
        };

        public static final NamedFunction NOT_EQUAL = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                return compare(args.getAtTyped(0), args.getAtTyped(1)) != 0;
            }
        };

        public static final NamedFunction LOG_DEBUG = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // The first argument is the message and any further ones are format values; no
                // arguments logs nothing.
                Iterator<Value> iter = args.getList().iterator();
                if(iter.hasNext()) {
                    String message = iter.next().get().toString();
                    if(iter.hasNext()) {
                        Object[] values = new Object[args.getList().size() - 1];
                        for(int i = 0; i < values.length; i++) values[i] = iter.next().get();
                        AppLog.debug(message, values);
                    } else {
                        AppLog.debug(message);
                    }
                }
                return null;
            }
        };

        public static final NamedFunction LOG_WARN = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Same argument rules as logD.
                Iterator<Value> iter = args.getList().iterator();
                if(iter.hasNext()) {
                    String message = iter.next().get().toString();
                    if(iter.hasNext()) {
                        Object[] values = new Object[args.getList().size() - 1];
                        for(int i = 0; i < values.length; i++) values[i] = iter.next().get();
                        AppLog.warn(message, values);
                    } else {
                        AppLog.warn(message);
                    }
                }
                return null;
            }
        };

        public static final NamedFunction LOG_ERROR = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Same argument rules as logD.
                Iterator<Value> iter = args.getList().iterator();
                if(iter.hasNext()) {
                    String message = iter.next().get().toString();
                    if(iter.hasNext()) {
                        Object[] values = new Object[args.getList().size() - 1];
                        for(int i = 0; i < values.length; i++) values[i] = iter.next().get();
                        AppLog.error(message, values);
                    } else {
                        AppLog.error(message);
                    }
                }
                return null;
            }
        };

        public static final NamedFunction ASSIGN = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Stores the value evaluated once and returns the variable itself, not the value.
                Value var = args.getAt(0);
                var.set(args.getAtTyped(1));
                return var;
            }
        };

        public static final NamedFunction LET = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Stores the unevaluated Value, so the variable re-evaluates it on each read; with
                // "$date" it gives the current time every time.
                Value var = args.getAt(0);
                var.set(args.getAt(1));
                return null;
            }
        };

        public static final NamedFunction EXIT = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // stop throws, so the return below is never reached.
                context.stop(args.getAtTyped(0));
                return null;
            }
        };

        public static final NamedFunction MAP = new NamedFunction() {
            @Override
            public Object call(ExecutionContext context, Arguments args) {
                // Returns the live name to Value map; its entries are not evaluated.
                return args.getValues();
            }
        };
    }

    /**
     * Some functions that related to time.
     */
    public static final class DateFunctions {

        public static final ValueSupplier currentTime = new ReadOnlyValue() {
            @Override
            public Object get() {
                // Read anew on every get.
                return System.currentTimeMillis();
            }
        };
    }
}
