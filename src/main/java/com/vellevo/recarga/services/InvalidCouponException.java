/*
 * Unchecked marker exception with no fields or custom message.
 */
package com.vellevo.recarga.services;

public class InvalidCouponException extends RuntimeException {
}
