package su.talradex.z.ui

// Temporary placeholder: issue 8 replaces this file.
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.*

@Composable fun CommunityScreen(vm: ZViewModel, onOpenDm: (String, String) -> Unit) {}
internal fun reload(scope: CoroutineScope, vm: ZViewModel, friends: MutableState<List<FriendDto>>, pending: MutableState<List<PendingFriendDto>>, dms: MutableState<List<DmPeerDto>>) {}
internal fun openChat(scope: CoroutineScope, opening: MutableState<Boolean>, error: MutableState<String?>, vm: ZViewModel, onOpenDm: (String, String) -> Unit, username: String) {}
internal suspend fun collectChannel(vm: ZViewModel, channelId: String, messages: MutableState<List<ChatMessageDto>>) {}
internal suspend fun sendMessage(vm: ZViewModel, channelId: String, content: String, sending: MutableState<Boolean>, draft: MutableState<String>, messages: MutableState<List<ChatMessageDto>>, error: MutableState<String?>) {}
@Composable fun DmTopBarTitle(name: String, color: androidx.compose.ui.graphics.Color) {}
@Composable fun DmTopBarNavIcon(onBack: () -> Unit) {}
@Composable fun DmChatBubble(msg: ChatMessageDto, myUserId: String?) {}
@Composable fun ChatInputPlaceholder() {}
@Composable fun ChatSendIcon() {}
