package eu.lorbedor.fitnessdroid.data

/** The server answered with GraphQL errors; [messages] are the server's (or the app's own) texts. */
class GraphQlException(val messages: List<String>) : Exception(messages.joinToString("; "))
