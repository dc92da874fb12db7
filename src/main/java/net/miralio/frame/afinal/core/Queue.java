/*
 * Collection extended with queue operations such as offer, poll and peek.
 */
package net.miralio.frame.afinal.core;

import java.util.Collection;

public interface Queue<E> extends Collection<E> {

	boolean add(E object);

	boolean offer(E o);

	E remove();

	E poll();

	E element();

	E peek();
}
