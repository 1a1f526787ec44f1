package net.lorledor.portinglauncher

// 소셜(카카오·구글) 로그인 뒤 내 멤버 정보를 받는다
suspend fun MainViewModel.fetchMember(): Member = api.me()
