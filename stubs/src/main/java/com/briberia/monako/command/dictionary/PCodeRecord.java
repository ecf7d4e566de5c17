// Stands in for the platform's pcode implementation: the field values of one pcode behind its dictionary interface.
package com.briberia.monako.command.dictionary;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.briberia.monako.command.dictionary.util.SlotIdUtilFactory;
import com.briberia.monako.command.spi.ParsingErrorException;

final class PCodeRecord implements InvocationHandler, Serializable {
  private static final long serialVersionUID = 1L;

  private final OpcodeEnum op;
  private final Object[] values;

  PCodeRecord(OpcodeEnum op) {
    this.op = op;
    values = new Object[op.names.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = op.types[i] == 't' ? "" : op.types[i] == 'z' ? new boolean[0] : (Object) 0;
    }
  }

  public Object invoke(Object proxy, Method method, Object[] args) {
    String name = method.getName();
    switch (name) {
      case "getBinary": return ByteBuffer.wrap(encode());
      case "getKey": return key();
      case "getOpcodeClass": return op.opcodeClass;
      case "getOpcodeId": return op.opcodeId;
      case "toCommandLineString":
      case "toString": return commandLine();
      case "hashCode": return Arrays.hashCode(encode());
      case "equals":
        return args[0] != null && Proxy.isProxyClass(args[0].getClass())
            && Proxy.getInvocationHandler(args[0]) instanceof PCodeRecord
            && Arrays.equals(encode(), ((PCodeRecord) Proxy.getInvocationHandler(args[0])).encode());
      default:
    }
    int field = name.length() > 3 ? op.field(name.substring(3)) : -1;
    if (field < 0) {
      throw new UnsupportedOperationException(op + " has no " + name);
    }
    if (name.startsWith("set")) {
      set(field, args[0]);
      return null;
    }
    return get(field, method.getReturnType());
  }

  void set(int field, Object value) {
    switch (op.types[field]) {
      case 'b': values[field] = (int) ((Number) value).byteValue(); break;
      case 's': values[field] = (int) ((Number) value).shortValue(); break;
      case 'i': values[field] = ((Number) value).intValue(); break;
      case 'z': values[field] = ((boolean[]) value).clone(); break;
      default: values[field] = value == null ? "" : value.toString();
    }
  }

  private Object get(int field, Class<?> type) {
    Object value = values[field];
    if (value instanceof boolean[]) {
      return ((boolean[]) value).clone();
    } else if (!(value instanceof Number)) {
      return value;
    }
    Number n = (Number) value;
    if (type == byte.class || type == Byte.class) {
      return n.byteValue();
    } else if (type == short.class || type == Short.class) {
      return n.shortValue();
    } else if (type == long.class || type == Long.class) {
      return n.longValue();
    }
    return n.intValue();
  }

  /** NAME.logicalSlot then each key field, dot-separated. */
  private String key() {
    StringBuilder key = new StringBuilder(op.name()).append('.')
        .append(SlotIdUtilFactory.getSlotIdUtil().getLogicalSlotId((Integer) values[0]));
    for (int i = 1; i < values.length; i++) {
      if (op.key[i]) {
        key.append('.').append(values[i]);
      }
    }
    return key.toString();
  }

  private String commandLine() {
    StringBuilder line = new StringBuilder(op.name());
    for (int i = 0; i < values.length; i++) {
      Object v = values[i];
      String text = String.valueOf(v);
      if (v instanceof boolean[]) {
        StringBuilder b = new StringBuilder();
        for (boolean x : (boolean[]) v) {
          b.append(b.length() == 0 ? "" : ",").append(x ? 1 : 0);
        }
        text = b.toString();
      }
      line.append(' ').append(op.names[i]).append('=').append(text);
    }
    return line.toString();
  }

  byte[] encode() {
    try {
      ByteArrayOutputStream payload = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(payload);
      for (int i = 0; i < values.length; i++) {
        switch (op.types[i]) {
          case 'b': out.writeByte((Integer) values[i]); break;
          case 's': out.writeShort((Integer) values[i]); break;
          case 'i': out.writeInt((Integer) values[i]); break;
          case 'z':
            boolean[] states = (boolean[]) values[i];
            out.writeShort(states.length);
            for (boolean s : states) {
              out.writeByte(s ? 1 : 0);
            }
            break;
          default:
            byte[] text = ((String) values[i]).getBytes(StandardCharsets.UTF_8);
            out.writeShort(text.length);
            out.write(text);
        }
      }
      byte[] body = payload.toByteArray();
      return ByteBuffer.allocate(4 + body.length).put((byte) op.opcodeClass).put((byte) op.opcodeId)
          .putShort((short) body.length).put(body).array();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Reads the next pcode at the buffer's position. */
  static PCodeRecord decode(ByteBuffer in) throws UnknownOpcodeException, ParsingErrorException {
    try {
      OpcodeEnum op = OpcodeEnum.forNumbers(in.get() & 0xff, in.get() & 0xff);
      int length = in.getShort() & 0xffff;
      if (length > in.remaining()) {
        throw new ParsingErrorException(op + " needs " + length + " bytes, " + in.remaining() + " left");
      }
      ByteBuffer body = in.slice();
      body.limit(length);
      in.position(in.position() + length);
      PCodeRecord record = new PCodeRecord(op);
      for (int i = 0; i < op.names.length; i++) {
        switch (op.types[i]) {
          case 'b': record.values[i] = (int) body.get(); break;
          case 's': record.values[i] = (int) body.getShort(); break;
          case 'i': record.values[i] = body.getInt(); break;
          case 'z':
            boolean[] states = new boolean[body.getShort() & 0xffff];
            for (int s = 0; s < states.length; s++) {
              states[s] = body.get() != 0;
            }
            record.values[i] = states;
            break;
          default:
            byte[] text = new byte[body.getShort() & 0xffff];
            body.get(text);
            record.values[i] = new String(text, StandardCharsets.UTF_8);
        }
      }
      if (body.hasRemaining()) {
        throw new ParsingErrorException(op + " has " + body.remaining() + " bytes too many");
      }
      return record;
    } catch (BufferUnderflowException e) {
      throw new ParsingErrorException("Truncated pcode");
    }
  }

  OpcodeEnum getOpcode() {
    return op;
  }
}
