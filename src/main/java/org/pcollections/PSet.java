/*
 * Combines Set with PCollection, narrowing plus and minus so each returns a PSet.
 */
package org.pcollections;

import java.util.Collection;
import java.util.Set;

public interface PSet<E> extends Set<E>, PCollection<E> {
	PSet<E> plus(E e);
	PSet<E> minus(Object e);
    PSet<E> plusAll(Collection<? extends E> list);
    PSet<E> minusAll(Collection<?> list);
}
