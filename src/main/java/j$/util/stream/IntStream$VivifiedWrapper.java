/*
 * Adapts a java.util.stream.IntStream to the j$ IntStream interface by holding it as delegate and
 * forwarding every operation to it. Operations that yield another IntStream pass the result back
 * through convert, so chained calls stay wrapped. Results of other stream or optional types go
 * through static converters picked by return type (z_2.f, i1_2.f, y6_2.f, e_2.f, a_2.E/F).
 * Primitives, arrays and collect results are returned as they are. All calls act on the one
 * delegate, so the java.util.stream single-use rule applies: after a terminal operation, neither
 * the wrapper nor any stream derived from it can be reused.
 */
package j$.util.stream;

import j$.util.Spliterator;

import java.util.Iterator;
import java.util.PrimitiveIterator;
import java.util.function.BiConsumer;
import java.util.function.IntBinaryOperator;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntToDoubleFunction;
import java.util.function.IntToLongFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.ObjIntConsumer;
import java.util.function.Supplier;
import java.util.stream.BaseStream;

public final class IntStream$VivifiedWrapper implements IntStream {
    /**
     * Public and final; callers that need the underlying platform stream read this field directly.
     */
    public final java.util.stream.IntStream delegate;

    public IntStream$VivifiedWrapper(java.util.stream.IntStream delegate) {
        this.delegate = delegate;
    }

    /**
     * A null stream gives null, not a wrapper. A stream that is an IntStream$Wrapper is unwrapped
     * to its field a rather than wrapped again, so a round trip such as convert(new
     * IntStream$Wrapper(x)) with a = x gives back x. Any other stream gets a new wrapper.
     */
    public static IntStream convert(java.util.stream.IntStream stream) {
        if (stream == null) {
            return null;
        }
        return stream instanceof IntStream$Wrapper ? ((IntStream$Wrapper) stream).a : new IntStream$VivifiedWrapper(stream);
    }

    @Override
    public final IntStream s(k0_2 mapper) {
        java.util.stream.IntStream intStream = this.delegate;
        k0_2 wrapper = new k0_2();
        wrapper.a = mapper;
        return convert(intStream.flatMap(wrapper));
    }

    @Override
    public final IntStream a(IntPredicate predicate) {
        java.util.stream.IntStream intStream = this.delegate;
        return convert(intStream.takeWhile(predicate));
    }

    @Override
    public final b0_2 asDoubleStream() {
        java.util.stream.IntStream intStream = this.delegate;
        return z_2.f(intStream.asDoubleStream());
    }

    @Override
    public final k1_2 asLongStream() {
        java.util.stream.IntStream intStream = this.delegate;
        return i1_2.f(intStream.asLongStream());
    }

    @Override
    public final j$.util.b0_2 average() {
        java.util.stream.IntStream intStream = this.delegate;
        return j$.com.android.tools.r8.a_2.E(intStream.average());
    }

    @Override
    public final IntStream b(IntPredicate predicate) {
        java.util.stream.IntStream intStream = this.delegate;
        return convert(intStream.filter(predicate));
    }

    @Override
    public final Stream boxed() {
        java.util.stream.IntStream intStream = this.delegate;
        // Boxed streams become j$ Stream objects through y6_2.f, not through convert, because the
        // element type changes.
        return y6_2.f(intStream.boxed());
    }

    @Override
    public final IntStream c(IntPredicate predicate) {
        java.util.stream.IntStream intStream = this.delegate;
        return convert(intStream.dropWhile(predicate));
    }

    @Override
    public final void close() {
        this.delegate.close();
    }

    @Override
    public final Object collect(Supplier supplier, ObjIntConsumer objIntConsumer, BiConsumer biConsumer) {
        return this.delegate.collect(supplier, objIntConsumer, biConsumer);
    }

    @Override
    public final long count() {
        return this.delegate.count();
    }

    @Override
    public final IntStream distinct() {
        return convert(this.delegate.distinct());
    }

    @Override
    public final IntStream e(IntUnaryOperator mapper) {
        java.util.stream.IntStream intStream = this.delegate;
        return convert(intStream.map(mapper));
    }

    /**
     * A wrapper compared with another wrapper compares their delegates, so two wrappers around the
     * same stream are equal. This matches hashCode, which also uses only the delegate.
     */
    public final boolean equals(Object obj) {
        java.util.stream.IntStream intStream = this.delegate;
        if (obj instanceof IntStream$VivifiedWrapper) {
            obj = ((IntStream$VivifiedWrapper) obj).delegate;
        }
        return intStream.equals(obj);
    }

    @Override
    public final j$.util.c0_2 findAny() {
        // The platform optional is turned into j$.util.c0_2 by a_2.F; findFirst, max, min and the
        // one-argument reduce use the same conversion.
        return j$.com.android.tools.r8.a_2.F(this.delegate.findAny());
    }

    @Override
    public final j$.util.c0_2 findFirst() {
        return j$.com.android.tools.r8.a_2.F(this.delegate.findFirst());
    }

    @Override
    public final void forEach(IntConsumer intConsumer) {
        this.delegate.forEach(intConsumer);
    }

    @Override
    public final void forEachOrdered(IntConsumer intConsumer) {
        this.delegate.forEachOrdered(intConsumer);
    }

    @Override
    public final b0_2 g(IntToDoubleFunction mapper) {
        java.util.stream.IntStream intStream = this.delegate;
        return z_2.f(intStream.mapToDouble(mapper));
    }

    public final int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public final boolean isParallel() {
        return this.delegate.isParallel();
    }

    @Override
    public final j$.util.l0_2 iterator_2() {
        PrimitiveIterator.OfInt iterator = this.delegate.iterator();
        if (iterator == null) {
            return null;
        }
        // Unwrap an iterator that already wraps a j$ iterator instead of wrapping it again
        if (iterator instanceof j$.util.k0_2) {
            return ((j$.util.k0_2) iterator).a;
        }
        return new j$.util.j0(iterator);
    }

    @Override
    public final Iterator iterator() {
        return this.delegate.iterator();
    }

    @Override
    public final k1_2 l(IntToLongFunction mapper) {
        java.util.stream.IntStream intStream = this.delegate;
        return i1_2.f(intStream.mapToLong(mapper));
    }

    @Override
    public final IntStream limit(long maxSize) {
        return convert(this.delegate.limit(maxSize));
    }

    @Override
    public final Stream mapToObj(IntFunction intFunction) {
        return y6_2.f(this.delegate.mapToObj(intFunction));
    }

    @Override
    public final j$.util.c0_2 max() {
        return j$.com.android.tools.r8.a_2.F(this.delegate.max());
    }

    @Override
    public final j$.util.c0_2 min() {
        return j$.com.android.tools.r8.a_2.F(this.delegate.min());
    }

    @Override
    public final g_2 onClose(Runnable runnable) {
        return e_2.f(this.delegate.onClose(runnable));
    }

    @Override
    public final IntStream parallel() {
        return convert(this.delegate.parallel());
    }

    @Override
    public final g_2 parallel_2() {
        return e_2.f(((BaseStream) this.delegate).parallel());
    }

    @Override
    public final IntStream peek(IntConsumer intConsumer) {
        return convert(this.delegate.peek(intConsumer));
    }

    @Override
    public final boolean q(IntPredicate predicate) {
        java.util.stream.IntStream intStream = this.delegate;
        return intStream.allMatch(predicate);
    }

    @Override
    public final int reduce(int identity, IntBinaryOperator intBinaryOperator) {
        return this.delegate.reduce(identity, intBinaryOperator);
    }

    @Override
    public final j$.util.c0_2 reduce(IntBinaryOperator intBinaryOperator) {
        return j$.com.android.tools.r8.a_2.F(this.delegate.reduce(intBinaryOperator));
    }

    @Override
    public final IntStream sequential() {
        return convert(this.delegate.sequential());
    }

    @Override
    public final g_2 sequential_2() {
        return e_2.f(((BaseStream) this.delegate).sequential());
    }

    @Override
    public final IntStream skip(long n) {
        return convert(this.delegate.skip(n));
    }

    @Override
    public final IntStream sorted() {
        return convert(this.delegate.sorted());
    }

    @Override
    public final Spliterator.OfInt spliterator_2() {
        return j$.util.v0_2.a(this.delegate.spliterator());
    }

    @Override
    public final Spliterator spliterator() {
        return j$.util.d1_2.a(this.delegate.spliterator());
    }

    @Override
    public final int sum() {
        return this.delegate.sum();
    }

    @Override
    public final boolean t(IntPredicate predicate) {
        java.util.stream.IntStream intStream = this.delegate;
        return intStream.noneMatch(predicate);
    }

    @Override
    public final j$.util.x_2 summaryStatistics() {
        this.delegate.summaryStatistics();
        throw new Error("Java 8+ API desugaring (library desugaring) cannot convert from java.util.IntSummaryStatistics");
    }

    @Override
    public final int[] toArray() {
        return this.delegate.toArray();
    }

    @Override
    public final g_2 unordered() {
        return e_2.f(this.delegate.unordered());
    }

    @Override
    public final boolean y(IntPredicate predicate) {
        java.util.stream.IntStream intStream = this.delegate;
        return intStream.anyMatch(predicate);
    }
}
